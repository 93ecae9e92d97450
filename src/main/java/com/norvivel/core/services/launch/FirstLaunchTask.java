package com.norvivel.core.services.launch;

import com.norvivel.core.AppConfig;
import com.norvivel.core.BaseAppContext;
import com.norvivel.core.services.cache.CacheService;

/**
 * 首次启动任务：准备数据缓存与图片缓存目录，并生成本机唯一id。
 * The caller clears the first-launch flag once this returns.
 */
public class FirstLaunchTask {

    public static void run(BaseAppContext app) {
        CacheService.init(app);
        AppConfig.getTrainingFile("imageloader/cache");
        app.getOrCreateUniqueId();
    }
}
