package com.alnora.training.utils;

import android.content.Intent;

import com.alnora.training.AppContext;
import com.alnora.training.ui.LoginActivity;

/**
 * 会话失效(code 10001)处理: the login is cleared and the user is sent to the login page, on a
 * fresh task so no logged-in screen stays behind.
 */
public class SessionUtils {

    public static void handleInvalidSession() {
        AppContext appContext = AppContext.getInstance();
        appContext.cleanLoginInfo();
        AppContext.showToast("登录已失效，请重新登录");
        Intent intent = new Intent(appContext, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        appContext.startActivity(intent);
    }

    public static void clear() {
        handleInvalidSession();
    }

    public static void clearSession() {
        handleInvalidSession();
    }
}
