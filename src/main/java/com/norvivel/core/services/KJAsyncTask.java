package com.norvivel.core.services;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 后台任务执行器：在共用的后台线程池中执行任务
 */
public class KJAsyncTask {

    private static final AtomicInteger COUNT = new AtomicInteger(1);

    /**
     * Daemon worker threads, so pending work never keeps the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "KJAsyncTask #" + COUNT.getAndIncrement());
                    thread.setDaemon(true);
                    return thread;
                }
            });

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
