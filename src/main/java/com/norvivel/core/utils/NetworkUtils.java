/*
 * Groups connectivity and device helpers. The network check, device id and version name read
 * system services and app data through the app-wide BaseAppContext instance, while hideSoftInput,
 * installApk and openAppMarket use the view or context passed in. hasNetwork and hasInternet are
 * other names for isNetworkConnected, and installApk relies on FileUtils.getUriForFile for a Uri
 * the installer may read.
 */
package com.norvivel.core.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.norvivel.core.BaseAppContext;

import java.io.File;

/**
 * 网络与设备工具（通过全局的BaseAppContext访问系统服务）
 */
public class NetworkUtils {

    /**
     * 当前是否有可用（已连接）的网络
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) BaseAppContext.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, which is reported as no network.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // An active network that is still connecting counts as not connected.
        return info != null && info.isConnected();
    }

    public static boolean hasNetwork() {
        return isNetworkConnected();
    }

    public static boolean hasInternet() {
        return isNetworkConnected();
    }

    /**
     * 客户端唯一标识：系统的 ANDROID_ID，取不到时为应用生成并保存的唯一id
     */
    public static String getDeviceId() {
        BaseAppContext app = BaseAppContext.getInstance();
        String id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (StringUtils.isEmpty(id)) {
            id = app.getOrCreateUniqueId();
        }
        return id;
    }

    /**
     * 应用版本名，如 "2.1"；取不到时为""
     */
    public static String getVersionName() {
        String name = BaseAppContext.getInstance().getPackageInfoSafe().versionName;
        // A null versionName becomes "" so callers can concatenate it directly.
        return name == null ? "" : name;
    }

    /**
     * 隐藏软键盘；view为null（没有焦点）时不做任何事
     */
    public static void hideSoftInput(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 安装APK（文件经FileUtils.getUriForFile交给安装器）
     */
    public static void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUtils.getUriForFile(context, file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * 打开应用市场中本应用的页面；没有应用市场时给出提示
     */
    public static void openAppMarket(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        // Starting an activity from a non-Activity context requires NEW_TASK; an Activity keeps
        // the market page in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "未找到应用市场", Toast.LENGTH_SHORT).show();
        }
    }
}
