/*
 * Walks the launch and login flows under Robolectric against the stub server: which first screen
 * AppStart picks, the wizard, login with its checks and failures, password masking, register and
 * password reset by phone, a session the server ends, and how the saved user stands for the login
 * state. Most tests begin with fresh(), which takes the shared server and clears the saved login.
 * Screens are reached by following the intents each activity starts, and clicks idle the main
 * looper so their effects are in place before the next check. The reset test sets the stub user's
 * password back to 123456 in finally, because other tests log in as that user with it.
 */
package com.alnora.training;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.alnora.training.bean.SimpleBackPage;
import com.alnora.training.service.UpdateTicketService;
import com.alnora.training.stub.StubServer;
import com.alnora.training.ui.AppWizardActivity;
import com.alnora.training.ui.FindUserActivity;
import com.alnora.training.ui.LoginActivity;
import com.alnora.training.ui.MainActivity;
import com.alnora.training.ui.PageNavigator;
import com.alnora.training.ui.RegisterActivity;
import com.alnora.training.ui.SimpleBackActivity;
import com.norvivel.core.AppConfig;
import com.norvivel.core.bean.User;
import com.norvivel.core.utils.CryptoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch, wizard, login, password masking, register and reset by phone, and the login state rules. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    /**
     * The key the stored password decrypts with; the last test uses it to read the stored password
     * back.
     */
    private static final String KEY = "YOUR_ENCRYPTION_KEY";

    /** The server, and no login left over from another test (the app's config file outlives a test). */
    private static StubServer fresh() throws Exception {
        StubServer server = AppRun.server();
        AppContext.getInstance().cleanLoginInfo();
        return server;
    }

    /** Taps a view; the main looper then runs (the bound click listeners ignore a second tap in one frame). */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AppContext app() {
        return AppContext.getInstance();
    }

    /** The activity last started by anyone, or null. */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Null-safe, so an empty activity queue fails the comparison instead of throwing.
     */
    private static String className(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static Intent launch(Intent extras) {
        // Acts like a tap on the home screen icon; extras, when given, ride along on the same
        // intent.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (extras != null) {
            intent.putExtras(extras);
        }
        Activity start = AppRun.start(AppStart.class, intent);
        // AppStart always finishes after routing, so the activity it started is its choice of
        // first screen.
        assertTrue(start.isFinishing());
        return nextStarted();
    }

    private static void waitToast(String text) throws InterruptedException {
        // The toast shows only once the server answers, so it is polled for up to ten seconds.
        AppRun.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String field(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**
     * A null schoolId stands for a user not yet bound to a school and leaves the school name
     * empty, which sends launch to the binding page.
     */
    private static User user(int uid, int role, String name, Integer schoolId, String pwd) {
        User u = new User();
        u.setUid(uid);
        u.setRole(role);
        u.setUsername(name);
        u.setOpenId("oid-" + name);
        u.setSchoolId(schoolId);
        u.setSchoolName(schoolId == null ? "" : "北京市第一中学");
        u.setPwd(pwd);
        return u;
    }

    /**
     * Depth-first search that tests the view itself before its children and returns the first
     * match, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void launchPicksTheFirstScreen() throws Exception {
        fresh();
        // After fresh(), first launch is still set, so launch goes to the wizard.
        assertTrue(AppContext.isFirstLaunch());
        assertEquals(AppWizardActivity.class.getName(), className(launch(null)));

        // Once first launch is cleared and no user is saved, launch goes to login.
        AppContext.setFirstLaunch(false);
        assertEquals(LoginActivity.class.getName(), className(launch(null)));

        // A saved user with a school goes straight to home.
        app().saveUserInfo(user(1, 1, "student", 1, "123456"));
        assertEquals(MainActivity.class.getName(), className(launch(null)));

        // A saved user with no school goes to SimpleBackActivity on the BIND_SCHOOL page; the
        // default 0 fails the page check if the extra is missing.
        app().saveUserInfo(user(3, 1, "newbie", null, "123456"));
        Intent bind = launch(null);
        assertEquals(SimpleBackActivity.class.getName(), className(bind));
        assertEquals(SimpleBackPage.BIND_SCHOOL.getValue(), bind.getIntExtra(SimpleBackActivity.BUNDLE_KEY_PAGE, 0));
    }

    @Test
    public void wizardShowsPagesRunsFirstLaunchOnceAndClosesWhenOpenedFromAbout() throws Exception {
        fresh();
        // The wizard gets the very intent AppStart issued, so it behaves as on a real first
        // launch.
        Activity wizard = AppRun.start(AppWizardActivity.class, launchWizardIntent());
        ViewPager pager = find(wizard.getWindow().getDecorView(), ViewPager.class);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(AppRun.texts(pager).contains("随时随地，在线学习"));
        // Jumps to the last of the three pages without animation, where the 立即体验 button is.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        AppRun.viewWithText(pager, "立即体验").performClick();
        // Finishing the wizard from a launch clears first launch, creates the unique id and starts
        // AppStart again.
        assertTrue(wizard.isFinishing());
        assertFalse(AppContext.isFirstLaunch());
        assertTrue(app().getProperty(AppConfig.UNIQUE_ID_KEY).length() > 0);
        Activity start = AppRun.follow(wizard);
        assertTrue(start instanceof AppStart);
        // the next start goes past the wizard
        Activity login = AppRun.follow(start);
        assertTrue(login instanceof LoginActivity);

        // About's welcome row: the wizard only closes
        PageNavigator.openAbout(login);
        Activity about = AppRun.follow(login);
        click(about, R.id.rl_welcome);
        // The welcome row leads to the wizard through one screen in between, so two hops are
        // followed.
        Activity again = AppRun.follow(AppRun.follow(about));
        assertTrue(again instanceof AppWizardActivity);
        // Skipping there only finishes the wizard and starts nothing.
        AppRun.viewWithText(again.getWindow().getDecorView(), "跳过").performClick();
        assertTrue(again.isFinishing());
        assertNull(nextStarted());
    }

    /**
     * Runs AppStart on a fresh state and returns the wizard intent it started, after checking it
     * is one.
     */
    private static Intent launchWizardIntent() {
        Activity start = AppRun.start(AppStart.class, new Intent(Intent.ACTION_MAIN));
        Intent next = nextStarted();
        assertTrue(start.isFinishing());
        assertEquals(AppWizardActivity.class.getName(), className(next));
        return next;
    }

    @Test
    public void loginSavesUserAndOpensHomeOrShowsTheCodesMessages() throws Exception {
        StubServer server = fresh();
        LoginActivity login = AppRun.start(LoginActivity.class, new Intent());
        // Empty fields are checked in order, user name first, then password.
        click(login, R.id.btn_login);
        assertEquals("请输入用户名.", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_username, "student");
        click(login, R.id.btn_login);
        assertEquals("请输入密码.", ShadowToast.getTextOfLatestToast());

        // A wrong password brings the server's message as a toast; the user stays logged out and
        // on the page.
        type(login, R.id.et_password, "wrong1");
        click(login, R.id.btn_login);
        waitToast("用户名或密码错误");
        assertFalse(app().isLogin());
        assertFalse(login.isFinishing());

        type(login, R.id.et_password, "123456");
        click(login, R.id.btn_login);
        AppRun.waitFor(login::isFinishing, 10000);
        assertEquals("student", server.lastRequest("sso/login").param("username"));
        assertEquals("123456", server.lastRequest("sso/login").param("password"));
        // Login takes two steps: sso/login with the credentials yields a service ticket, which is
        // then sent to v1/login.
        String ticket = AppContext.getPreference("user.serviceTicket", "");
        assertEquals(ticket, server.lastRequest("v1/login").param("serviceTicket"));
        assertTrue(app().isLogin());
        assertEquals("student", app().getLoginUser().getUsername());
        assertEquals(MainActivity.class.getName(), className(nextStarted()));

        // no network: the request is not even sent
        app().cleanLoginInfo();
        LoginActivity offline = AppRun.start(LoginActivity.class, new Intent());
        type(offline, R.id.et_username, "student");
        type(offline, R.id.et_password, "123456");
        ConnectivityManager cm = (ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app reads as having no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        server.clearRequests();
        click(offline, R.id.btn_login);
        assertEquals(offline.getString(R.string.tip_no_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests().isEmpty());
        assertFalse(offline.isFinishing());
    }

    @Test
    public void passwordSwitchTogglesMaskingOnLoginAndFindUser() throws Exception {
        fresh();
        // Both screens share the same switch behaviour; the class name is the failure message.
        for (Class<? extends Activity> type : java.util.Arrays.asList(LoginActivity.class, FindUserActivity.class)) {
            Activity a = AppRun.start(type, new Intent());
            EditText pwd = a.findViewById(R.id.et_password);
            Button toggle = a.findViewById(R.id.pwd_switch);
            assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
            // The first tap shows the text (HideReturnsTransformationMethod) and selects the
            // toggle; the second masks it and clears the selection.
            click(a, R.id.pwd_switch);
            assertTrue(type.getSimpleName(), pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
            assertTrue(toggle.isSelected());
            click(a, R.id.pwd_switch);
            assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
            assertFalse(toggle.isSelected());
        }
    }

    @Test
    public void registerByPhoneThenLogInWithTheNewAccount() throws Exception {
        StubServer server = fresh();
        String phone = "13912345670";
        // Login is built through a controller so it can be stopped while register is in front and
        // restarted afterwards, as when the user comes back to it.
        ActivityController<LoginActivity> loginCtl = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = loginCtl.get();
        click(login, R.id.tv_register);
        Activity register = AppRun.follow(login);
        assertTrue(register instanceof RegisterActivity);
        loginCtl.pause().stop();

        type(register, R.id.et_username, phone);
        click(register, R.id.btn_get_vcode);
        waitToast("获取成功，请留意短信息.");
        // linkType 0 marks a registration code; the reset flow below sends 2.
        assertEquals("0", server.lastRequest("put_phone_code").param("linkType"));
        // The stub keeps the code it sent to each phone, so the test types that code.
        type(register, R.id.et_validCode, server.lastPhoneCode(phone));
        type(register, R.id.et_name, "新同学");
        type(register, R.id.et_password, "abc123");
        click(register, R.id.btn_submit);
        AppRun.waitFor(register::isFinishing, 10000);
        assertEquals("注册成功，请登录", ShadowToast.getTextOfLatestToast());
        assertEquals("新同学", server.lastRequest("sso/register").param("nickname"));

        // Back on login, the new phone number is already in the user name field.
        loginCtl.restart().start().resume();
        assertEquals(phone, field(login, R.id.et_username));
        type(login, R.id.et_password, "abc123");
        click(login, R.id.btn_login);
        AppRun.waitFor(login::isFinishing, 10000);
        assertEquals(phone, app().getLoginUser().getUsername());
        // The new account has no school, so login opens SimpleBackActivity rather than home.
        assertEquals(SimpleBackActivity.class.getName(), className(nextStarted()));
    }

    @Test
    public void resetPasswordByPhoneWithCountdownThenLogInWithIt() throws Exception {
        StubServer server = fresh();
        // The phone of the stub's student account, which the login at the end resolves to.
        String phone = "13800000001";
        try {
            ActivityController<LoginActivity> loginCtl = Robolectric.buildActivity(LoginActivity.class).setup();
            LoginActivity login = loginCtl.get();
            click(login, R.id.tv_findPwd);
            Activity find = AppRun.follow(login);
            assertTrue(find instanceof FindUserActivity);
            loginCtl.pause().stop();

            type(find, R.id.et_username, phone);
            Button getCode = find.findViewById(R.id.btn_get_vcode);
            getCode.performClick();
            waitToast("获取成功，请留意短信息.");
            assertEquals("2", server.lastRequest("put_phone_code").param("linkType"));
            // The button turns off and counts down from 60 s, and may already read 59; after 61 s
            // of looper time it is on again and reads 重新获取.
            assertFalse(getCode.isEnabled());
            assertTrue(getCode.getText().toString(), getCode.getText().toString().matches("\\((60|59)s\\)后再获取"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertTrue(getCode.isEnabled());
            assertEquals("重新获取", getCode.getText().toString());

            type(find, R.id.et_validCode, server.lastPhoneCode(phone));
            type(find, R.id.et_password, "654321");
            click(find, R.id.btn_uptUserPwd);
            AppRun.waitFor(find::isFinishing, 10000);
            assertEquals("密码更新成功", ShadowToast.getTextOfLatestToast());

            loginCtl.restart().start().resume();
            assertEquals(phone, field(login, R.id.et_username));
            type(login, R.id.et_password, "654321");
            click(login, R.id.btn_login);
            AppRun.waitFor(login::isFinishing, 10000);
            // Logging in with the phone number returns the student account.
            assertEquals("student", app().getLoginUser().getUsername());
            assertEquals(MainActivity.class.getName(), className(nextStarted()));
        } finally {
            // Locks the shared store while the student's password goes back to 123456.
            synchronized (server.store()) {
                server.store().userByMobile(phone).put("password", "123456");
            }
        }
    }

    @Test
    public void code10001EndsTheSessionAndReturnsToLogin() throws Exception {
        StubServer server = fresh();
        LoginActivity login = AppRun.start(LoginActivity.class, new Intent());
        type(login, R.id.et_username, "student");
        type(login, R.id.et_password, "123456");
        click(login, R.id.btn_login);
        AppRun.waitFor(login::isFinishing, 10000);
        // With every session ended on the stub, the next signed-in request answers code 10001.
        synchronized (server.store()) {
            server.store().endAllSessions();
        }
        Activity main = AppRun.follow(login);
        assertTrue(main instanceof MainActivity);
        // Home's requests get that code, and the app clears the login and shows 登录已失效，请重新登录.
        AppRun.waitFor(() -> !app().isLogin(), 10000);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals("", app().getLoginUser().getOpenId());
        Intent next = nextStarted();
        assertEquals(LoginActivity.class.getName(), className(next));
        // Login is started with CLEAR_TASK so the rest of the back stack is dropped.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void savedUserIsTheLoginStateAndItsPasswordIsReadBackEncrypted() throws Exception {
        StubServer server = fresh();
        // Saving a user counts as logging in and starts UpdateTicketService; role 10 makes it a
        // teacher.
        app().saveUserInfo(user(2, 10, "teacher", 1, "123456"));
        assertEquals(UpdateTicketService.class.getName(),
                className(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()));
        assertTrue(app().isLogin());
        assertTrue(app().isTeacher());
        // getLoginUid gives the open id of the saved user.
        assertEquals("oid-teacher", app().getLoginUid());
        User saved = app().getLoginUser();
        assertEquals(2, saved.getUid());
        assertEquals("teacher", saved.getUsername());
        assertEquals(Integer.valueOf(1), saved.getSchoolId());
        assertEquals("北京市第一中学", saved.getSchoolName());
        String stored = app().getProperty("user.pwd");
        // The stored password is not the plain text.
        assertNotEquals("123456", stored);

        // a later save without a password (school binding, profile) keeps the stored one
        app().saveUserInfo(user(2, 10, "teacher", 1, null));
        assertEquals("123456", CryptoUtils.decrypt(KEY, app().getProperty("user.pwd")));

        // the ticket refresh reads it back and logs in with it
        server.clearRequests();
        ServiceController<UpdateTicketService> service = Robolectric.buildService(UpdateTicketService.class).create().startCommand(0, 1);
        try {
            AppRun.waitFor(() -> server.lastRequest("sso/login") != null, 10000);
            assertEquals("teacher", server.lastRequest("sso/login").param("username"));
            assertEquals("123456", server.lastRequest("sso/login").param("password"));
        } finally {
            service.destroy();
        }

        // Clearing the login also clears the teacher role and the open id.
        app().cleanLoginInfo();
        assertFalse(app().isLogin());
        assertFalse(app().isTeacher());
        assertEquals("", app().getLoginUser().getOpenId());
    }
}
