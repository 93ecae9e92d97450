package com.norvivel.core.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.widget.Toast;

import com.norvivel.core.BaseAppContext;
import com.norvivel.core.CoreManager;
import com.norvivel.core.services.KJAsyncTask;
import com.norvivel.core.services.cache.CacheService;

/**
 * 应用启动时的初始化，以及崩溃提示
 */
public class BaseAppHelper {

    private static final String CRASH_MESSAGE = "很抱歉，程序出现异常，即将退出。错误日志将在下次启动时上传。";

    /**
     * Called at the end of BaseAppContext.onCreate. Destroyed activities are taken off the
     * CoreManager stack, so CoreManager.getContext() only hands out live activities. The data
     * cache directory is prepared and expired entries are removed off the main thread.
     */
    public static void init(final BaseAppContext app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                CoreManager.getInstance().removeActivity(activity);
            }
        });
        CacheService.init(app);
        KJAsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                CacheService.clearExpired(app);
            }
        });
    }

    /**
     * 崩溃提示。AppException calls this on its own Looper thread, after the crash log is written.
     * With a live activity a dialog is shown whose button closes the app; without one a toast is
     * shown and the app closes when the toast has gone.
     */
    public static void showCrash(final Context context) {
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle("程序错误")
                    .setMessage(CRASH_MESSAGE)
                    .setCancelable(false)
                    .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            exitApp(context);
                        }
                    })
                    .create();
            dialog.show();
        } else {
            Context appContext = context != null ? context : BaseAppContext.getInstance();
            Toast.makeText(appContext, CRASH_MESSAGE, Toast.LENGTH_LONG).show();
            // Toast.LENGTH_LONG lasts 3.5 s.
            Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            new Handler(looper).postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitApp(context);
                }
            }, 3500);
        }
    }

    private static void exitApp(Context context) {
        CoreManager.getInstance().exit(context);
        Process.killProcess(Process.myPid());
    }
}
