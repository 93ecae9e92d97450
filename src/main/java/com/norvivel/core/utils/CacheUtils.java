/*
 * Picks a directory for cache files: the external cache when the platform returns one, else the
 * internal cache; getCacheDirectory is a second name for the same lookup.
 */
package com.norvivel.core.utils;

import android.content.Context;

import java.io.File;

/**
 * 缓存目录
 */
public class CacheUtils {

    /**
     * 应用的外部缓存目录（Android/data/包名/cache，API 8 起），没有外部存储时为内部缓存目录
     */
    public static File getCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir;
    }

    public static File getCacheDirectory(Context context) {
        return getCacheDir(context);
    }
}
