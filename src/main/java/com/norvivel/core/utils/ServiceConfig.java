/*
 * Central log output under one tag: debug, logDebug and log share the debug switch, a public
 * mutable field any code may flip at run time, while error and logError always write at error
 * level.
 */
package com.norvivel.core.utils;

import android.util.Log;

/**
 * 调试开关与日志输出。
 * log/debug/logDebug print only while debug is on (BaseAppContext switches it off at start);
 * error/logError and recordUrl always print.
 */
public class ServiceConfig {

    private static final String TAG = "norvivel";

    /** 是否输出调试日志 */
    public static boolean debug = false;

    public static void log(String msg) {
        if (debug) {
            // String.valueOf turns a null message into "null".
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void debug(String msg) {
        log(msg);
    }

    public static void logDebug(String msg) {
        log(msg);
    }

    public static void logError(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        logError(msg);
    }

    /**
     * 记录打开的网页地址
     */
    public static void recordUrl(String url) {
        Log.i(TAG, "open url: " + url);
    }
}
