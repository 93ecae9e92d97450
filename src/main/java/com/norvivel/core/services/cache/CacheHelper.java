package com.norvivel.core.services.cache;

import android.content.Context;

/**
 * 缓存查询
 */
public class CacheHelper {

    /**
     * 判断key是否有未过期的缓存
     */
    public static boolean isCached(Context context, String key) {
        return CacheManager.getInstance(context).isCached(key);
    }
}
