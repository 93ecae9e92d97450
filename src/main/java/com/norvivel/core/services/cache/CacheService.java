package com.norvivel.core.services.cache;

import android.content.Context;

import java.io.File;

/**
 * 缓存维护：准备缓存目录、清除过期缓存、清空目录下的文件
 */
public class CacheService {

    /**
     * 准备数据缓存（目录不存在时创建）
     */
    public static void init(Context context) {
        CacheManager.getInstance(context).prepare();
    }

    /**
     * 清除已过期的数据缓存
     */
    public static void clearExpired(Context context) {
        CacheManager.getInstance(context).clearExpired();
    }

    /**
     * 删除目录下的所有文件和子目录，目录本身保留。A null or missing directory is left alone.
     */
    public static void clearFiles(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                clearFiles(child);
            }
            child.delete();
        }
    }
}
