/*
 * An Application subclass that, on start, sets up the shared HTTP client with a persistent cookie
 * store, configures the image loader, restores login state and installs AppException as the
 * default uncaught-exception handler. Login state lives both in three fields and in "user.*" keys
 * of the AppConfig properties file. saveUser writes both, initUser rebuilds the fields from the
 * file, and clearUser and logout wipe them. The unique id, the cookie string and temporary keys
 * use the same file through the property helpers, while the static flags are read through
 * getPreferences().
 */
package com.norvivel.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Vibrator;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.norvivel.core.base.BaseAppHelper;
import com.norvivel.core.base.BaseApplication;
import com.norvivel.core.bean.User;
import com.norvivel.core.services.cache.CacheService;
import com.norvivel.core.services.http.ApiClient;
import com.norvivel.core.utils.CacheUtils;
import com.norvivel.core.utils.CryptoUtils;
import com.norvivel.core.utils.StringUtils;
import com.norvivel.core.utils.ServiceConfig;

import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.client.protocol.HttpClientContext;
import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.File;
import java.util.Properties;
import java.util.UUID;

public class BaseAppContext extends BaseApplication {
    private static BaseAppContext instance;

    private boolean loggedIn;
    private String openId;
    /**
     * Null after clearUser or logout, which isAdmin reads as false. It is true only when the
     * stored role equals 10.
     */
    private Boolean admin = false;

    public static final int PAGE_SIZE = 20;
    public Vibrator vibrator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that code reached from the later init steps can call getInstance.
        instance = this;
        initApi();
        initImageLoader(getApplicationContext());
        // Reads the saved profile from the properties file, so a login survives restarts.
        initUser();
        // The handler is built from this application, so its cast of the application context to
        // BaseAppContext holds.
        Thread.setDefaultUncaughtExceptionHandler(AppException.getAppExceptionHandler(this));
        BaseAppHelper.init(this);
    }

    private void initApi() {
        AsyncHttpClient httpClient = new AsyncHttpClient();
                // PersistentCookieStore keeps cookies across restarts, and saveCookie later reads
                // this store back from the client's HTTP context.
                httpClient.setCookieStore(new PersistentCookieStore(BaseAppContext.this));
        ApiClient.setClient(httpClient);
        // Installs the cookie string that ApiClient reports for this context as the one sent with
        // API calls.
        ApiClient.setCookie(ApiClient.getCookie(this));
        ServiceConfig.debug = false;
    }

    public void initImageLoader(Context context) {
        File cacheDir = AppConfig.getTrainingFile("imageloader/cache");
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(3);
        config.denyCacheImageMultipleSizesInMemory();
        config.threadPoolSize(3);

        // On API 22 and below, a disk cache with MD5 file names is placed under
        // alnora_training/imageloader/cache, and 100 * 1024 * 1024 is 104,857,600 bytes. On newer
        // versions the loader keeps its default disk cache.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
            config.diskCacheSize(100 * 1024 * 1024);
            config.diskCache(new UnlimitedDiskCache(cacheDir)); //自定义缓存路径
        }

        // With LIFO, the most recently requested images load first.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);//设置图片下载与显示的工作队列排序

        // Bitmaps are held weakly, so the garbage collector can reclaim them when memory is
        // needed.
        config.memoryCache(new WeakMemoryCache());

        ImageLoader.getInstance().init(config.build());
    }

    private void initUser() {
        User user = this.getLoginUser();
        // A profile counts as logged in only when its stored openId is non-empty. Otherwise any
        // leftover profile keys are removed.
        if (user != null && StringUtils.isNotEmpty(user.getOpenId())) {
            this.loggedIn = true;
            this.openId = user.getOpenId();
            this.admin = user.getRole() == 10;
        } else {
            this.clearUser();
        }
    }

    public static BaseAppContext getInstance() {
        return instance;
    }

    public boolean hasKey(String key) {
        return getProperties().containsKey(key);
    }

    /**
     * 保存应用程序属性
     */
    public void saveProperties(Properties properties) {
        AppConfig.getInstance(this).merge(properties);
    }

    public Properties getProperties() {
        return AppConfig.getInstance(this).load();
    }

    /**
     * 设置应用程序属性
     */
    public void setProperty(String key, String value) {
        AppConfig.getInstance(this).put(key, value);
    }

    /**
     * 获取应用程序属性
     */
    public String getProperty(String key) {
        return AppConfig.getInstance(this).getValue(key);
    }

    public void removeProperty(String... keys) {
        AppConfig.getInstance(this).remove(keys);
    }

    /**
     * 获取或者生成唯一id
     */
    public String getOrCreateUniqueId() {
        // A missing or empty stored id triggers a new random UUID. It is saved so later calls and
        // restarts return the same value.
        String uniqueId = this.getProperty(AppConfig.UNIQUE_ID_KEY);
        if (StringUtils.isEmpty(uniqueId)) {
            uniqueId = UUID.randomUUID().toString();
            this.setProperty(AppConfig.UNIQUE_ID_KEY, uniqueId);
        }
        return uniqueId;
    }

    public PackageInfo getPackageInfoSafe() {
        PackageInfo pi = null;
        try {
            pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }
        // Never returns null. On failure it returns an empty PackageInfo with default field
        // values, so callers cannot rely on its fields.
        if (pi == null) {
            return new PackageInfo();
        } else {
            return pi;
        }
    }

    /**
     * 保存登录信息
     *
     * @param user 用户信息
     */
    public void saveUser(final User user) {
        // The in-memory state is updated before the write, so isLogin and getOpenId reflect this
        // user even if saving fails.
        this.openId = user.getOpenId();
        admin = user.getRole() == 10;
        loggedIn = true;
        // The anonymous subclass is filled in its initializer and then merged, so keys not listed
        // here stay. Properties rejects null values, so every string getter used here must return
        // non-null. The password is stored encrypted, and only when non-empty.
        Properties props = new Properties() {
            {
                setProperty("user.uid", String.valueOf(user.getUid()));
                setProperty("user.role", String.valueOf(user.getRole()));
                setProperty("user.userCode", user.getUserCode());
                setProperty("user.username", user.getUsername());
                if (StringUtils.isNotEmpty(user.getPwd())) {
                    setProperty("user.pwd", CryptoUtils.encrypt("YOUR_ENCRYPTION_KEY", user.getPwd()));
                }
                setProperty("user.realName", user.getRealName());
                setProperty("user.nickName", user.getNickname());
                setProperty("user.grade", user.getGrade());
                setProperty("user.clsId", String.valueOf(user.getClsId()));
                setProperty("user.gender",
                        StringUtils.genderToString(Integer.valueOf(user.getGender())));
                setProperty("user.mobile", user.getMobile());
                setProperty("user.email", user.getEmail());
                setProperty("user.avatar", user.getAvatar());
                setProperty("user.isRememberMe",
                        String.valueOf(user.getRememberMe()));
                setProperty("user.openId", user.getOpenId());
                setProperty("user.schoolId", String.valueOf(user.getSchoolId()));
                setProperty("user.schoolName", user.getSchoolName());
            }
        };
        this.saveProperties(props);
    }

    /**
     * 更新personal信息
     */
    public void saveUserBasic(final User user) {
        // Unlike saveUser, it leaves the uid and password keys and the in-memory login fields
        // unchanged. Only the listed profile keys are overwritten.
        Properties props = new Properties() {
            {
                setProperty("user.role", String.valueOf(user.getRole()));
                setProperty("user.userCode", user.getUserCode());
                setProperty("user.username", user.getUsername());
                setProperty("user.realName", user.getRealName());
                setProperty("user.nickName", user.getNickname());
                setProperty("user.grade", user.getGrade());
                setProperty("user.clsId", String.valueOf(user.getClsId()));
                setProperty("user.gender",
                        StringUtils.genderToString(Integer.valueOf(user.getGender())));
                setProperty("user.mobile", user.getMobile());
                setProperty("user.email", user.getEmail());
                setProperty("user.avatar", user.getAvatar());
                setProperty("user.isRememberMe",
                        String.valueOf(user.getRememberMe()));
                setProperty("user.openId", user.getOpenId());
                setProperty("user.schoolId", String.valueOf(user.getSchoolId()));
                setProperty("user.schoolName", user.getSchoolName());
            }
        };
        this.saveProperties(props);
    }

    public User getLoginUser() {
        // Always returns a User, even when logged out, so callers test getOpenId to tell whether a
        // login is stored. Numeric and boolean keys are parsed with the StringUtils helpers.
        User user = new User();
        user.setRole(StringUtils.toInt(getProperty("user.role")));
        user.setUid(StringUtils.toInt(getProperty("user.uid")));
        user.setUsername(getProperty("user.username"));
        user.setRealName(getProperty("user.realName"));
        user.setNickname(getProperty("user.nickName"));
        user.setUserCode(getProperty("user.userCode"));
        user.setGrade(getProperty("user.grade"));
        user.setClsId(StringUtils.toInt(getProperty("user.clsId")));
        user.setGender(StringUtils.toInt(getProperty("user.gender")));
        user.setMobile(getProperty("user.mobile"));
        user.setEmail(getProperty("user.email"));
        user.setAvatar(getProperty("user.avatar"));
        user.setRememberMe(StringUtils.toBoolean(getProperty("user.isRememberMe")));
        user.setOpenId(getProperty("user.openId"));
        user.setSchoolId(StringUtils.toInt(getProperty("user.schoolId")));
        user.setSchoolName(getProperty("user.schoolName"));
        return user;
    }

    /**
     * 清除登录信息
     */
    public void clearUser() {
        openId = null;
        admin = null;
        loggedIn = false;
        // AppConfig.remove drops all listed keys in a single file rewrite.
        this.removeProperty("user.uid", "user.username", "user.realName", "user.role",
                "user.nickName", "user.grade", "user.clsId", "user.gender",
                "user.avatar", "user.mobile", "user.email", "user.schoolName",
                "user.isRememberMe", "user.openId", "user.schoolId");
    }

    public String getOpenId() {
        return openId;
    }

    public boolean isLogin() {
        return loggedIn;
    }

    public boolean isAdmin() {
        return admin != null && admin;
    }

    public void logout() {
        // Clears the stored profile, the client cookie and the saved cookie string before the
        // broadcast, so receivers of the logout action see the logged-out state.
        clearUser();
        ApiClient.clearCookie();
        clearCookie();
        loggedIn = false;
        openId = null;
        admin = null;
        // 发送退出登录广播
        Intent intent = new Intent("com.alnora.training.action.LOGOUT");
        sendBroadcast(intent);
    }

    public void clearCookie() {
        this.removeProperty(AppConfig.COOKIE_KEY);
    }

    /**
     * Saves the cookies that the HTTP client's cookie store holds now as one Cookie header value
     * ("a=1; b=2") under AppConfig.COOKIE_KEY, where the in-app browser reads it, and sends it
     * with the API requests.
     */
    public void saveCookie() {
        // Reads the cookie store that initApi set on the client, and the cast needs that attribute
        // to hold a CookieStore.
        CookieStore store = (CookieStore) ApiClient.getClient().getHttpContext().getAttribute(HttpClientContext.COOKIE_STORE);
        StringBuilder value = new StringBuilder();
        for (Cookie cookie : store.getCookies()) {
            // The separator is added only once the builder holds text, so no leading "; " appears.
            // With no cookies, an empty string is stored and sent.
            value.append(value.length() == 0 ? "" : "; ").append(cookie.getName()).append('=').append(cookie.getValue());
        }
        setProperty(AppConfig.COOKIE_KEY, value.toString());
        ApiClient.setCookie(value.toString());
    }

    /**
     * 清除app缓存
     */
    public void clearCache() {
        // 清除数据缓存
        CacheService.clearExpired(this);
        // Runs after expired entries are cleared. On API 8 (FROYO) and above, the files in the
        // cache directory are deleted as well.
        CacheService.init(this);
        if (BaseAppContext.isSdkAtLeast(Build.VERSION_CODES.FROYO)) {
            CacheService.clearFiles(CacheUtils.getCacheDir(this));
        }
        // 清除临时内容
        Properties props = this.getProperties();
        // props is a separately loaded copy, so removing keys from the file does not change the
        // keySet being iterated. Each matching key rewrites the file once.
        for (Object key : props.keySet()) {
            String name = key.toString();
            if (name.startsWith("temp"))
                removeProperty(name);
        }
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
    }

    public static void setLoadImage(boolean flag) {
        set(AppConfig.LOAD_IMAGE_KEY, flag);
    }

    /**
     * 判断当前系统版本是否大于等于指定版本
     */
    public static boolean isSdkAtLeast(int sdkVersion) {
        return Build.VERSION.SDK_INT >= sdkVersion;
    }

    /**
     * 第一次启动
     */
    public static boolean isFirstStart() {
        // Defaults to true while the flag is unset, so a fresh install reports a first start until
        // false is stored.
        return getPreferences().getBoolean(AppConfig.FIRST_START_KEY, true);
    }

    public static void setFirstStart(boolean firstStart) {
        set(AppConfig.FIRST_START_KEY, firstStart);
    }

    public static boolean isNightMode() {
        // Defaults to false when the flag has never been set.
        return getPreferences().getBoolean(AppConfig.NIGHT_MODE_KEY, false);
    }

    public static void setNightMode(boolean nightMode) {
        set(AppConfig.NIGHT_MODE_KEY, nightMode);
    }
}
