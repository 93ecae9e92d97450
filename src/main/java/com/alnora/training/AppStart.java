/*
 * A launcher activity with no screen of its own. It starts a crash-log upload if one is waiting,
 * opens exactly one next screen based on the start flags and the login state, then finishes so
 * that pressing back from that screen skips it. The wizard check comes before the login check, so
 * a logged-in user who reopens the welcome page still sees the wizard.
 */
package com.alnora.training;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norvivel.core.AppConfig;
import com.norvivel.core.bean.User;
import com.alnora.training.service.LogUploadService;
import com.alnora.training.ui.AppWizardActivity;
import com.alnora.training.ui.LoginActivity;
import com.alnora.training.ui.MainActivity;
import com.alnora.training.ui.PageNavigator;

import java.io.File;

/**
 * 应用启动界面: picks the first screen, then closes.
 * First start (or "isFromOther" from About's welcome row) -> 引导页; logged in -> 首页, or school
 * binding when the user has no school; otherwise -> 登录页.
 */
public class AppStart extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the routing, so a waiting upload starts on every launch path, including the
        // wizard path.
        uploadCrashLog();

        boolean fromOther = getIntent().getBooleanExtra("isFromOther", false);
        AppContext appContext = AppContext.getInstance();
        if (fromOther || AppContext.isFirstLaunch()) {
            Intent intent = new Intent(this, AppWizardActivity.class);
            if (fromOther) {
                // the wizard only closes when it was opened from inside the app
                intent.putExtra("isFromBannerHome", true);
            }
            startActivity(intent);
        } else if (appContext.isLogin()) {
            appContext.startTicketService();
            User user = appContext.getLoginUser();
            // Both a null and a zero school id mean no school is bound, so the user goes to school
            // binding instead of the home screen.
            if (user.getSchoolId() != null && user.getSchoolId() != 0) {
                startActivity(new Intent(this, MainActivity.class));
            } else {
                PageNavigator.openBindSchool(this);
            }
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        finish();
    }

    /**
     * 上传上次运行留下的崩溃日志
     */
    private void uploadCrashLog() {
        File logFile = AppConfig.getFile("ut.log");
        // A missing or empty log file starts nothing.
        if (logFile.exists() && logFile.length() > 0) {
            startService(new Intent(this, LogUploadService.class));
        }
    }
}
