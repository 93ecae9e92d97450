/*
 * Shows short messages one at a time through a single static Toast that each show replaces and
 * cancel clears. Both methods wrap their work in a Runnable that runs at once on the main thread
 * and is otherwise posted to the main looper, so the shared field is only read and written on the
 * main thread.
 */
package com.norvivel.core.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.norvivel.core.BaseAppContext;

/**
 * 提示工具：同一时间只显示一个Toast，新的提示替换旧的；页面销毁时可取消仍在显示的提示
 */
public class ToastUtils {

    /**
     * The Toast currently shown, or null after cancel or before the first show.
     */
    private static Toast toast;

    /**
     * 显示提示（任意线程可调用，在主线程显示）；空文本不显示
     */
    public static void show(final String message, final int duration) {
        if (StringUtils.isEmpty(message)) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    // The previous message is cancelled first, so it does not stay on screen under
                    // or after the new one.
                    toast.cancel();
                }
                toast = Toast.makeText(BaseAppContext.getInstance(), message, duration);
                toast.show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            // A caller off the main thread returns before the toast appears, because display
            // happens when the looper runs the post.
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    /**
     * 取消正在显示的提示
     */
    public static void cancel() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                    // Cleared so that a later cancel has nothing left to cancel.
                    toast = null;
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
