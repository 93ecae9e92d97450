package com.norvivel.core.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.norvivel.core.AppConfig;

/**
 * 应用程序基类：保存全局Context，并提供设置(SharedPreferences)的静态读写方法
 */
public class BaseApplication extends Application {

    /**
     * Set in onCreate. The static helpers below need it, so they may only be used after the
     * application object has been created.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * The one settings store of the app: the default SharedPreferences, the same file
     * AppConfig.getPreferences(Context) returns.
     */
    public static SharedPreferences getPreferences() {
        return AppConfig.getPreferences(context);
    }

    public static void set(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static String getPreference(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void setPreference(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }
}
