/*
 * Robolectric tests that drive the app's account screens through clicks and check both the UI and
 * what StubServer recorded. Each test takes the server from AppRun.server() and a logged-in
 * activity from AppRun.login, moves between screens with helpers that idle the main looper after
 * each click, and waits for asynchronous replies with AppRun.waitFor for up to 5000 ms. Tests that
 * change the student's record in server.store() restore it in finally and only touch the store
 * while synchronized on it, so every test can log in as student with password 123456 and the
 * default profile. Toasts, dialogs, preferences and cookies are read through shadows and app
 * statics shared across the run.
 */
package com.alnora.training;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alnora.training.bean.Result;
import com.alnora.training.bean.SimpleBackPage;
import com.alnora.training.service.ApiService;
import com.alnora.training.stub.StubRequest;
import com.alnora.training.stub.StubServer;
import com.alnora.training.ui.AppWizardActivity;
import com.alnora.training.ui.LoginActivity;
import com.alnora.training.ui.MainActivity;
import com.alnora.training.ui.PageNavigator;
import com.alnora.training.ui.SimpleBackActivity;
import com.alnora.training.ui.fragment.MyInfoFragment2;
import com.alnora.training.ui.widget.PhotoActivity;
import com.alnora.training.utils.AppUtils;
import com.norvivel.core.ui.MultiImageSelectorActivity;
import com.norvivel.core.services.http.JsonResponseHandler;
import com.norvivel.core.utils.CacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account side of the app as a user meets it: the drawer, the profile, feedback, settings,
 * about, the in-app browser and leaving with the back key, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** The drawer shows the user and leads to the profile, messages, FAQ, about and feedback; logout ends the session. */
    @Test
    public void drawerShowsUserOpensPagesAndLogsOut() throws Exception {
        StubServer server = AppRun.server();
        MainActivity main = (MainActivity) AppRun.login("student", "123456");
        // The drawer is the view of the fragment in navigation_drawer, so its fields are read
        // straight from that view.
        View drawer = main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        assertEquals("李小明", text(drawer, R.id.tv_name));
        assertEquals("学校：北京市第一中学", text(drawer, R.id.tv_school));
        assertEquals("学号：S2023001", text(drawer, R.id.tv_sno));

        // The settings entry starts MyInfoFragment2 directly, while the message and feedback
        // entries open SimpleBackActivity pages and FAQ and about open the browser page with
        // server URLs.
        assertEquals(MyInfoFragment2.class.getName(), clickNext(main, R.id.menu_item_setting).getComponent().getClassName());
        assertEquals(SimpleBackPage.NOTIFICATION.getValue(), pageOf(clickNext(main, R.id.menu_item_message)));
        assertEquals(server.origin() + "/ssl-api/static/faq.html", urlOf(clickNext(main, R.id.menu_item_qa)));
        assertEquals(server.origin() + "/ssl-api/static/aboutus.html", urlOf(clickNext(main, R.id.menu_item_about)));
        assertEquals(SimpleBackPage.FEED_BACK.getValue(), pageOf(clickNext(main, R.id.menu_item_feedback)));

        // The ticket is read before logout so it can be matched against what the logout request
        // sends and what the store still holds.
        String tgt = AppContext.getPreference("user.grantingTicket", "");
        click(main, R.id.menu_item_logout);
        // Lets main-thread work posted up to 300 ms ahead run, so the confirm dialog exists before
        // it is read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // answered is true only once a reply status is recorded, so the checks below see a
        // finished logout.
        AppRun.waitFor(() -> answered(server, "/logout"), 5000);
        assertEquals(tgt, server.lastRequest("/logout").params.get("ticketGrantingTicketId"));
        synchronized (server.store()) {
            // The server no longer maps the old ticket to a user.
            assertNull(server.store().grantingUser(tgt));
        }
        assertTrue(main.isFinishing());
        assertFalse(AppContext.getInstance().isLogin());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // later requests no longer carry the old session's cookie
        ApiService.fetchSchools(new JsonResponseHandler<Result>(Result.class));
        AppRun.waitFor(() -> answered(server, "schools"), 5000);
        // The assertion requires the Cookie header of this post-logout request to be exactly the
        // empty string.
        assertEquals("", server.lastRequest("schools").header("Cookie"));
    }

    /** The profile activity shows the server's user, changes gender and email (checked) and uploads a cropped avatar. */
    @Test
    public void profileEditsGenderEmailAndAvatar() throws Exception {
        StubServer server = AppRun.server();
        MainActivity main = (MainActivity) AppRun.login("student", "123456");
        try {
            synchronized (server.store()) {
                // The email is set on the server first, so seeing it on screen proves the profile
                // is loaded from the server.
                server.store().userByLogin("student").put("email", "xm@server.example");
            }
            click(main, R.id.menu_item_setting);
            MyInfoFragment2 info = (MyInfoFragment2) AppRun.follow(main);
            View root = info.getWindow().getDecorView();
            AppRun.waitFor(() -> "xm@server.example".equals(text(root, R.id.tv_email)), 5000);
            assertEquals("李小明 男", text(root, R.id.tv_real_name) + " " + text(root, R.id.tv_gender));

            click(root, R.id.rl_gender);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            // List position 1 picks the second gender option; the request must carry gender 2
            // together with the unchanged email.
            waitToast("更新性别成功.");
            assertEquals("2 xm@server.example", server.lastRequest("/edit-user-info").params.get("gender") + " "
                    + server.lastRequest("/edit-user-info").params.get("email"));
            assertEquals("女", text(root, R.id.tv_gender));

            click(root, R.id.rl_email);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText email = dialog.findViewById(R.id.et_name);
            email.setText("student@mail");
            // Clearing requests first means the null check below proves the invalid address sent
            // nothing.
            server.clearRequests();
            positive(dialog);
            assertEquals("请输入正确的邮箱地址", String.valueOf(email.getError()));
            assertNull(server.lastRequest("/edit-user-info"));
            email.setText("li.xm@school.example");
            positive(dialog);
            waitToast("更新邮箱成功.");
            assertEquals("li.xm@school.example", server.lastRequest("/edit-user-info").params.get("email"));
            assertEquals("li.xm@school.example", text(root, R.id.tv_email));
            // The dialog closes only after a valid address is saved.
            assertFalse(dialog.isShowing());

            // the avatar: picked from the gallery, cropped into the file the app names, uploaded
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Mounted storage and granted storage permissions let the avatar flow go past its
            // checks.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            click(root, R.id.iv_avatar);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            // Position 0 chose the gallery; its result returns a real PNG, which the app then
            // sends to the crop action.
            Intent pick = shadowOf(info).getNextStartedActivity();
            shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("picked.png"))));
            Intent crop = shadowOf(info).getNextStartedActivity();
            assertEquals("com.android.camera.action.CROP", crop.getAction());
            // No crop app runs, so the test writes the PNG to the output path the app put in the
            // crop intent.
            writePng(new File(((Uri) crop.getParcelableExtra("output")).getPath()));
            server.clearRequests();
            shadowOf(info).receiveResult(crop, Activity.RESULT_OK, null);
            waitToast("更换成功");
            StubRequest upload = server.lastRequest("/edit-avatar");
            assertTrue(upload.uploads.get("file").data.length > 0);
            // The avatar URL in the server's reply becomes the logged-in user's avatar, and a
            // refresh broadcast is sent.
            String url = JSON.parseObject(upload.response).getJSONObject("rs").getString("avatarUrl");
            assertEquals(url, AppContext.getInstance().getLoginUser().getAvatar());
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .anyMatch(i -> "com.alnora.training.notify.view.refresh.avater".equals(i.getAction())));
        } finally {
            synchronized (server.store()) {
                // Restores gender 1, the default email and no avatar for later tests.
                JSONObject user = server.store().userByLogin("student");
                user.put("gender", 1);
                user.put("email", "student@example.com");
                user.put("avatar", "");
            }
        }
    }

    /** The page SimpleBackPage.MY_INFO: the server's user; the email is checked; a new password (6 or more) is the one login takes. */
    @Test
    public void profilePageChangesPassword() throws Exception {
        StubServer server = AppRun.server();
        Activity main = AppRun.login("student", "123456");
        SimpleBackActivity page = open(main, SimpleBackPage.MY_INFO);
        View root = page.getWindow().getDecorView();
        AppRun.waitFor(() -> answered(server, "/user-info"), 5000);
        assertEquals("学号：S2023001", text(root, R.id.tv_user_code));

        click(root, R.id.rl_email);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.et_name);
        // The space makes the address invalid, so the error is set and the negative button closes
        // the dialog unsaved.
        email.setText("li xm@school.example");
        positive(dialog);
        assertEquals("请输入正确的邮箱地址", String.valueOf(email.getError()));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        click(root, R.id.tv_upt_pwd_btn);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText old = dialog.findViewById(R.id.et_pass1), fresh = dialog.findViewById(R.id.et_pass2);
        old.setText("123456");
        fresh.setText("12345");
        server.clearRequests();
        positive(dialog);
        // A 5-character password is refused on the client and no update_password request is made.
        assertEquals("最少长度6位", String.valueOf(fresh.getError()));
        assertNull(server.lastRequest("update_password"));
        // The valid password is typed but not confirmed yet; the same dialog object is confirmed
        // after the avatar checks.
        fresh.setText("abc123");
        // the camera opens once when its permission is granted; a crop that wrote nothing uploads nothing
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(root, R.id.iv_avatar);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not deliver permission results itself, so the fragment's callback is
        // called by hand with request code 1.
        page.getCurrentFragment().onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = shadowOf(page).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Only one capture is started; the next started activity must not be a second one.
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(page).getNextStartedActivity().getAction());
        shadowOf(page).receiveResult(capture, Activity.RESULT_OK, null);
        // The capture result leads to the crop; with no crop file written, the app shows the
        // missing-avatar toast and uploads nothing.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals("头像不存在，上传失败", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        try {
            positive(dialog);
            waitToast("更新密码成功.");
            // The request carries the old password 123456 under "password".
            assertEquals("123456", server.lastRequest("sso/update_password").params.get("password"));
            assertFalse(dialog.isShowing());
            // A fresh login with the new password must reach MainActivity.
            assertTrue(AppRun.login("student", "abc123") instanceof MainActivity);
        } finally {
            synchronized (server.store()) {
                // Puts back the password every other test logs in with.
                server.store().userByLogin("student").put("password", "123456");
            }
        }
    }

    /** Type and content are required; the chosen images less the one removed in the preview reach the server. */
    @Test
    public void feedbackSendsTypeContentContactAndImages() throws Exception {
        StubServer server = AppRun.server();
        MainActivity main = (MainActivity) AppRun.login("student", "123456");
        click(main, R.id.menu_item_feedback);
        SimpleBackActivity page = (SimpleBackActivity) AppRun.follow(main);
        View root = page.getWindow().getDecorView();
        click(root, R.id.btn_submit);
        // Checks run in order: type first, then content.
        assertEquals("请选择反馈类型", ShadowToast.getTextOfLatestToast());
        click(root, R.id.tv_type2);
        click(root, R.id.btn_submit);
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        ((EditText) root.findViewById(R.id.et_feedback)).setText("听力音频偶尔卡顿");
        ((EditText) root.findViewById(R.id.et_contact)).setText("13800000001");

        // Each slot opens MultiImageSelectorActivity, whose "select_result" list of paths fills
        // that slot.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] names = {"first.png", "second.png"};
        int[] slots = {R.id.iv_upload1, R.id.iv_upload2};
        for (int i = 0; i < 2; i++) {
            click(root, slots[i]);
            Intent select = shadowOf(page).getNextStartedActivity();
            assertEquals(MultiImageSelectorActivity.class.getName(), select.getComponent().getClassName());
            shadowOf(page).receiveResult(select, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result",
                    new ArrayList<>(List.of(png(names[i]).getPath()))));
        }
        // a filled slot opens the preview, where the first image is deleted
        click(root, R.id.iv_upload1);
        // A filled slot opens the preview instead; it is run with that intent, its image is
        // deleted, and its result is handed back to the page.
        Intent preview = shadowOf(page).getNextStartedActivity();
        PhotoActivity photo = AppRun.start(PhotoActivity.class, preview);
        AppRun.viewWithText(photo.getWindow().getDecorView(), "删除").performClick();
        photo.onBackPressed();
        shadowOf(page).receiveResult(preview, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());

        click(root, R.id.btn_submit);
        waitToast("已收到您的建议，谢谢");
        StubRequest sent = server.lastRequest("/feedback");
        assertEquals("2", sent.params.get("type"));
        assertEquals("听力音频偶尔卡顿", sent.params.get("feedback"));
        assertEquals("13800000001", sent.params.get("mobile"));
        // Only the second slot's upload remains, named snapshotTwo and carrying second.png.
        assertEquals("[snapshotTwo]", sent.uploads.keySet().toString());
        assertEquals("second.png", sent.uploads.get("snapshotTwo").fileName);
        assertTrue(page.isFinishing());
    }

    /** Toggles are kept, the cache is measured and cleared, update check, feedback, about, exit and logout. */
    @Test
    public void settingsKeepTogglesAndRunTheirRows() throws Exception {
        StubServer server = AppRun.server();
        Activity main = AppRun.login("student", "123456");
        // A file in the cache makes the measured size non-zero until the cache is cleared.
        File cached = new File(CacheUtils.getCacheDirectory(main), "cached.png");
        writePng(cached);
        SimpleBackActivity page = open(main, SimpleBackPage.SETTING);
        View root = page.getWindow().getDecorView();
        for (int row : new int[]{R.id.rl_loading_img, R.id.rl_double_click_exit, R.id.rl_notification}) {
            click(root, row);
        }
        // stored reads missing keys as true, so three false values prove each click saved its
        // toggle as off.
        assertEquals("[false, false, false]", stored("KEY_LOAD_IMAGE", "KEY_DOUBLE_CLICK_EXIT", "KEY_NOTIFICATION"));
        assertEquals("v 1.0.0", text(root, R.id.tv_version));
        assertFalse("0KB".equals(text(root, R.id.tv_cache_size)));

        click(root, R.id.rl_clean_cache);
        AppRun.viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        assertEquals("0KB", text(root, R.id.tv_cache_size));
        assertFalse(cached.exists());

        click(root, R.id.rl_check_update);
        // Waits both for the update check to be answered and for an AlertDialog to be shown.
        AppRun.waitFor(() -> answered(server, "/check-update") && ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000);
        assertEquals("已经是新版本了", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        assertEquals(SimpleBackPage.FEED_BACK.getValue(), pageOf(clickNext(page, R.id.rl_feedback)));
        assertEquals(SimpleBackPage.ABOUT_ZB.getValue(), pageOf(clickNext(page, R.id.rl_about)));

        // a new page shows the kept values: its rows turn them back on
        SimpleBackActivity again = open(main, SimpleBackPage.SETTING);
        for (int row : new int[]{R.id.rl_loading_img, R.id.rl_double_click_exit, R.id.rl_notification}) {
            click(again, row);
        }
        assertEquals("[true, true, true]", stored("KEY_LOAD_IMAGE", "KEY_DOUBLE_CLICK_EXIT", "KEY_NOTIFICATION"));
        click(again, R.id.btn_logout);
        assertFalse(AppContext.getInstance().isLogin());
        assertTrue(again.isFinishing());
        click(page, R.id.rl_exit);
        // Exit finishes the settings page and the main activity together.
        assertTrue(page.isFinishing() && main.isFinishing());
    }

    /** The version, the welcome pages again, the app market and the company page. */
    @Test
    public void aboutShowsVersionAndOpensWelcomeMarketAndCompany() throws Exception {
        Activity main = AppRun.login("student", "123456");
        PageNavigator.openAbout(main);
        SimpleBackActivity about = (SimpleBackActivity) AppRun.follow(main);
        assertEquals("v 1.0.0", text(about.getWindow().getDecorView(), R.id.tv_version_name));

        Intent welcome = clickNext(about, R.id.rl_welcome);
        // The welcome row marks its intent with isFromOther, and AppStart started with it goes on
        // to the wizard.
        assertTrue(welcome.getBooleanExtra("isFromOther", false));
        Activity start = AppRun.start(AppStart.class, welcome);
        assertEquals(AppWizardActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        Intent market = clickNext(about, R.id.rl_grade);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market link is built from the package name.
        assertEquals("market://details?id=" + about.getPackageName(), market.getDataString());
        assertEquals("http://company.example", urlOf(clickNext(about, R.id.tv_kyhsite)));
    }

    /** The page loads its URL with the login's cookie; back, forward, refresh, system browser, tel: and a double tap on the page. */
    @Test
    public void browserLoadsPageAndRunsItsControls() throws Exception {
        StubServer server = AppRun.server();
        MainActivity main = (MainActivity) AppRun.login("student", "123456");
        // The expected cookie is the session cookie name joined to the stored login ticket.
        String cookie = StubServer.SESSION_COOKIE + "=" + AppContext.getPreference("user.grantingTicket", "");
        click(main, R.id.menu_item_qa);
        SimpleBackActivity page = (SimpleBackActivity) AppRun.follow(main);
        WebView web = page.findViewById(R.id.webview);
        String faq = server.origin() + "/ssl-api/static/faq.html", link = server.origin() + "/ssl-api/static/aboutus.html";
        assertEquals(faq, shadowOf(web).getLastLoadedUrl());
        assertEquals(cookie, CookieManager.getInstance().getCookie(faq));

        // a link on the page: the app lets the web view load it, with the cookie set for it
        shadowOf(web).pushEntryToHistory(faq);
        // ShadowWebView keeps history only as pushed by hand, so entries are added to give back
        // and forward something to act on.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false means the web view loads the link itself, and the login cookie is set for it
        // first.
        assertFalse(client.shouldOverrideUrlLoading(web, link));
        assertEquals(cookie, CookieManager.getInstance().getCookie(link));
        web.loadUrl(link);
        shadowOf(web).pushEntryToHistory(link);
        assertEquals(Uri.parse(link), clickNext(page, R.id.browser_system_browser).getData());
        // With history present, back goes back in the page instead of finishing.
        page.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        click(page, R.id.browser_forward);
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        click(page, R.id.browser_refresh);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        // another site gets no login cookie, and a page has the location only once the user allows it
        assertFalse(client.shouldOverrideUrlLoading(web, "http://other.example/page"));
        assertNull(CookieManager.getInstance().getCookie("http://other.example/page"));
        List<Boolean> allowed = new ArrayList<>();
        // The location answer waits for the user; the callback has not run until the negative
        // button is pressed.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://other.example/", (o, allow, retain) -> allowed.add(allow));
        assertTrue(allowed.isEmpty());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(false), allowed);

        // tel: links are taken by the app and opened as a VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:4008001234"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());

        long t = SystemClock.uptimeMillis();
        // Two taps at one point, 60 ms down to up and 120 ms apart, are a double tap; after idling
        // 1 s the bottom bar is hidden.
        for (int[] e : new int[][]{{0, MotionEvent.ACTION_DOWN}, {60, MotionEvent.ACTION_UP}, {120, MotionEvent.ACTION_DOWN}, {180, MotionEvent.ACTION_UP}}) {
            web.dispatchTouchEvent(MotionEvent.obtain(t, t + e[0], e[1], 50, 50, 0));
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, page.findViewById(R.id.browser_bottom).getVisibility());
        page.onBackPressed();
        // Back still goes back in the page once more; the next back press finishes the activity.
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    /** With the setting on, the first back press warns and a second one leaves. */
    @Test
    public void doubleBackLeavesMain() throws Exception {
        MainActivity main = (MainActivity) AppRun.login("student", "123456");
        // The double-back setting is on by default, so the first press only warns.
        pressBack(main);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        pressBack(main);
        assertTrue(main.isFinishing());
    }

    /** Rule: the email check the profile uses (both names) takes real addresses only. */
    @Test
    public void emailCheck() {
        // isEmail and isEmailValid must agree on every case.
        for (String ok : new String[]{"a@b.cn", "li.xm+1@mail.school-1.example", "S2023001@SCHOOL.EDU.CN"}) {
            assertTrue(ok, AppUtils.isEmail(ok) && AppUtils.isEmailValid(ok));
        }
        // Refused cases include null, no domain dot, a one-letter or numeric last label, a space,
        // doubled @ or dots and a trailing dot.
        for (String bad : new String[]{null, "", "student", "student@mail", "@mail.example", "a@b.c", "li xm@mail.example",
                "a@@mail.example", "a@mail..example", "a@mail.example.", "a@mail.123"}) {
            assertFalse(bad, AppUtils.isEmail(bad) || AppUtils.isEmailValid(bad));
        }
    }

    /** Rule: the double-back toggle the settings page writes is the one MainActivity's back key reads. */
    @Test
    public void doubleBackToggleFromSettingsReachesMain() throws Exception {
        MainActivity main = (MainActivity) AppRun.login("student", "123456");
        // One click turns the stored toggle off, so a single back press on main finishes it with
        // no warning toast.
        click(open(main, SimpleBackPage.SETTING), R.id.rl_double_click_exit);
        pressBack(main);
        assertTrue(main.isFinishing());
        assertFalse("再按一次退出程序".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- helpers

    /** Opens a SimpleBackActivity page from the activity, as PageNavigator does. */
    private static SimpleBackActivity open(Activity from, SimpleBackPage page) throws Exception {
        // The intent is built the way PageNavigator builds it; AppRun.follow then gives the
        // activity for the intent just started.
        from.startActivity(new Intent(from, SimpleBackActivity.class).putExtra(SimpleBackActivity.BUNDLE_KEY_PAGE, page.getValue()));
        return (SimpleBackActivity) AppRun.follow(from);
    }

    /** Clicks as a person does: one click, then the frame runs (ButterKnife's clicks wait for it). */
    private static void click(Object where, int id) {
        // Accepts an activity or a view; idling afterwards runs click work posted to the main
        // looper.
        View root = where instanceof Activity ? ((Activity) where).getWindow().getDecorView() : (View) where;
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void positive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String stored(String... keys) {
        List<Boolean> values = new ArrayList<>();
        for (String key : keys) {
            // Missing keys read as true, so with nothing saved the result is "[true, true, true]".
            values.add(AppContext.getBooleanProperty(key, true));
        }
        return values.toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Clicks the view and returns the intent of the screen it started. */
    private static Intent clickNext(Activity a, int id) {
        click(a, id);
        Intent next = shadowOf(a).getNextStartedActivity();
        // Fails here if the click started no screen.
        assertNotNull(next);
        return next;
    }

    private static int pageOf(Intent intent) {
        assertEquals(SimpleBackActivity.class.getName(), intent.getComponent().getClassName());
        // Returns 0 when the intent has no page extra.
        return intent.getIntExtra(SimpleBackActivity.BUNDLE_KEY_PAGE, 0);
    }

    private static String urlOf(Intent intent) {
        assertEquals(SimpleBackPage.BROWSER.getValue(), pageOf(intent));
        // Only browser pages are accepted; the URL is read from the args bundle.
        return intent.getBundleExtra(SimpleBackActivity.BUNDLE_KEY_ARGS).getString("browser_url");
    }

    private static boolean answered(StubServer server, String path) {
        StubRequest r = server.lastRequest(path);
        // Status 0 means the request was recorded but not yet answered.
        return r != null && r.status != 0;
    }

    private static void waitToast(String text) throws InterruptedException {
        AppRun.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    private static File png(String name) throws Exception {
        // Images go in the app's cache dir, which the app can read once permissions are granted.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        writePng(f);
        return f;
    }

    private static void writePng(File f) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // An 8 by 8 ARGB PNG is enough for upload and crop checks; parent dirs are made first
            // because crop output paths may not exist yet.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void pressBack(Activity a) {
        // Down then up, as a real key press, since back handling may act on either.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
