package com.norvivel.core;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * 应用程序Activity管理类：用于Activity管理和应用程序退出
 */
public class CoreManager {

    private static CoreManager instance;

    /**
     * Open activities, the newest on top. Activities are pushed from their onCreate and taken off
     * when destroyed (BaseAppHelper registers the lifecycle callback that does it).
     */
    private final Stack<Activity> activityStack = new Stack<Activity>();

    /** The application object whose activities this manager holds. */
    private final BaseAppContext app;

    private CoreManager(BaseAppContext app) {
        this.app = app;
    }

    /**
     * One manager per application object (a new application object starts with no open
     * activities).
     */
    public static synchronized CoreManager getInstance() {
        BaseAppContext app = BaseAppContext.getInstance();
        if (instance == null || instance.app != app) {
            instance = new CoreManager(app);
        }
        return instance;
    }

    /**
     * 添加Activity到堆栈
     */
    public synchronized void addActivity(Activity activity) {
        if (activity != null && !activityStack.contains(activity)) {
            activityStack.add(activity);
        }
    }

    /**
     * 从堆栈移除Activity
     */
    public synchronized void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * 获取当前Activity（堆栈中最后一个压入且未结束的）；没有时返回应用的Context
     */
    public synchronized Context getContext() {
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            Activity activity = activityStack.get(i);
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return app;
    }

    /**
     * 退出应用程序：结束所有Activity（包括传入的Activity，即使它不在堆栈中）
     */
    public synchronized void exit(Context context) {
        for (Activity activity : activityStack) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityStack.clear();
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            ((Activity) context).finish();
        }
    }
}
