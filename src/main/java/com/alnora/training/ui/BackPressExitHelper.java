/*
 * One activity owns the helper and forwards its key events to handleBackKey. Between calls, the
 * helper keeps the time of the last counted back press and the hint toast.
 */
package com.alnora.training.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * 双击返回键退出程序<br>
 * The first back press only shows a hint; a second one within EXIT_INTERVAL finishes the activity.
 */
public class BackPressExitHelper {

    /**
     * Two presses further apart than this (in ms) count as a new first press.
     */
    public static final long EXIT_INTERVAL = 2000L;

    private final Activity activity;
    private long lastPressTime = 0L;
    private Toast exitToast;

    public BackPressExitHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns true when the key was handled here. Any key other than back is left to the caller, and
     * auto-repeated back events from a held key are swallowed so they cannot count as the second
     * press.
     */
    public boolean handleBackKey(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (event != null && event.getRepeatCount() > 0) {
            return true;
        }
        long now = System.currentTimeMillis();
        // lastPressTime starts at 0, so the first press always falls outside the window. For
        // example, presses at t and t+1500 ms exit. Presses at t and t+2500 ms show the hint again
        // and restart the window.
        if (now - lastPressTime <= EXIT_INTERVAL) {
            if (exitToast != null) {
                exitToast.cancel();
            }
            // Reset so that a later back press on the same helper starts a new first press.
            lastPressTime = 0L;
            activity.finish();
        } else {
            lastPressTime = now;
            exitToast = Toast.makeText(activity, "再按一次退出程序", Toast.LENGTH_SHORT);
            exitToast.show();
        }
        return true;
    }
}
