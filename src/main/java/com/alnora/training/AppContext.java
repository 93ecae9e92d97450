/*
 * Keeps app-wide state behind the base application class: login state, the ticket refresh service,
 * preference storage and toasts. onCreate runs once per process before any activity starts, so a
 * server override applied there is in place before the first request. Saving and clearing a user
 * are paired with starting and stopping UpdateTicketService, so the service runs only while a user
 * is logged in. Most static helpers forward to a single inherited method, so several names read or
 * write the same key.
 */
package com.alnora.training;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.norvivel.core.BaseAppContext;
import com.norvivel.core.bean.User;
import com.norvivel.core.utils.StringUtils;
import com.norvivel.core.utils.ToastUtils;
import com.alnora.training.service.UpdateTicketService;

/**
 * 全局应用程序类：用于保存和调用全局应用配置及访问网络数据
 * All static settings helpers below (and the inherited getPreference/setPreference/set) read and
 * write the one SharedPreferences store getPreferences(); the user fields stay in the properties
 * file of BaseAppContext.
 */
public class AppContext extends BaseAppContext {

    /** System property that points the app at another server origin, e.g. http://127.0.0.1:8123 */
    private static final String SERVER_PROPERTY = "training.server";

    /**
     * A refresh time is stored under this prefix plus the list key, so the list key "notice"
     * becomes "refresh_time_notice" and cannot collide with other keys in the same store.
     */
    private static final String REFRESH_TIME_PREFIX = "refresh_time_";

    @Override
    public void onCreate() {
        super.onCreate();
        String server = System.getProperty(SERVER_PROPERTY);
        // With no property set, or an empty one, the hosts keep the defaults in ServerConfig.
        if (StringUtils.isNotEmpty(server)) {
            ServerConfig.useServer(server);
        }
    }

    public static AppContext getInstance() {
        // The cast throws ClassCastException if the base singleton holds an instance of another
        // class.
        return (AppContext) BaseAppContext.getInstance();
    }

    // ---------------------------------------------------------------- 登录信息

    /**
     * 当前登录用户的id (openId)，未登录时为null
     */
    public String getLoginUid() {
        return getOpenId();
    }

    public User getCurrentUser() {
        return getLoginUser();
    }

    /**
     * Role 10 (admin) is the teacher account; every other role is a student.
     */
    public boolean isTeacher() {
        return isAdmin();
    }

    /**
     * 保存登录用户；a login that was not there before also starts the ticket refresh service.
     */
    public void saveUserInfo(User user) {
        // isLogin must be read before saveUser, because afterwards it always reports true.
        // Re-saving a user who is already logged in, for example after a profile change, therefore
        // does not start the service a second time.
        boolean newLogin = !isLogin();
        saveUser(user);
        if (newLogin) {
            startTicketService();
        }
    }

    /**
     * 清除登录信息(退出登录)，并停止票据刷新
     */
    public void cleanLoginInfo() {
        stopService(new Intent(this, UpdateTicketService.class));
        logout();
    }

    /**
     * Alias of cleanLoginInfo for callers that use this spelling.
     */
    public void clearLoginInfo() {
        cleanLoginInfo();
    }

    /**
     * 启动服务票据定时刷新
     */
    public void startTicketService() {
        // On Android 8.0 and later, startService throws IllegalStateException while the app is in
        // the background. Catching it lets saveUserInfo finish saving the user.
        try {
            startService(new Intent(this, UpdateTicketService.class));
        } catch (IllegalStateException e) {
            // the app is in the background; the next start (AppStart) runs it again
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- 设置存储

    public static String get(String key, String defValue) {
        return getPreference(key, defValue);
    }

    public static boolean get(String key, boolean defValue) {
        // Reads the stored boolean directly. If the key holds a value of another type, getBoolean
        // throws ClassCastException.
        return getPreferences().getBoolean(key, defValue);
    }

    public static boolean getBooleanProperty(String key, boolean defValue) {
        return get(key, defValue);
    }

    public static String getProperty(String key, String defValue) {
        return getPreference(key, defValue);
    }

    /**
     * 保存设置；commit "true" writes the store synchronously (for background tasks), otherwise
     * the write is applied asynchronously.
     */
    public static void setProperty(String key, String value, String commit) {
        // Both branches below write this same edit. Only the way it is flushed differs.
        SharedPreferences.Editor editor = getPreferences().edit().putString(key, value);
        if (StringUtils.toBoolean(commit)) {
            // commit() blocks the calling thread until the store is written and returns a success
            // flag, which is ignored here. apply() returns at once and writes later.
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public static void putString(String key, String value) {
        setPreference(key, value);
    }

    public static String getString(String key, String defValue) {
        return getPreference(key, defValue);
    }

    /**
     * 获取某列表上次刷新的时间
     */
    public static String getRefreshTime(String key) {
        // Reads the same prefixed key that setRefreshTime writes, so the two must use the same
        // prefix.
        return getPreference(REFRESH_TIME_PREFIX + key, "");
    }

    public static void setRefreshTime(String key, String time) {
        setPreference(REFRESH_TIME_PREFIX + key, time);
    }

    public static boolean isApiLevelAtLeast(int level) {
        return isSdkAtLeast(level);
    }

    public static boolean isFirstLaunch() {
        return isFirstStart();
    }

    public static void setFirstLaunch(boolean firstLaunch) {
        setFirstStart(firstLaunch);
    }

    // ---------------------------------------------------------------- 提示

    public static void showToast(String message) {
        ToastUtils.show(message, Toast.LENGTH_SHORT);
    }

    public static void showToast(int resId) {
        // getInstance() supplies the context for the lookup, so callers need no context of their
        // own. resId must name a string resource, otherwise getString throws
        // Resources.NotFoundException.
        showToast(getInstance().getString(resId));
    }

    /**
     * showToastRes and showToastById are aliases of showToast(int), just as showToastShort matches
     * showToast(String).
     */
    public static void showToastRes(int resId) {
        showToast(resId);
    }

    public static void showToastById(int resId) {
        showToast(resId);
    }

    public static void showToastShort(String message) {
        ToastUtils.show(message, Toast.LENGTH_SHORT);
    }
}
