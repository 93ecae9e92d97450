/*
 * Exercises the app's background work end to end under Robolectric with the stub server: the
 * version check and its upgrade download, the timed ticket refresh, the crash handler and the log
 * upload on the next start, the bound download service, and the time-range self check. The helpers
 * wait for a dialog showing a given text, or drain Robolectric's queues of started services and
 * activities until one matches, throwing away the ones they skip. Services are built from captured
 * intents and run by the tests themselves. Tests that set a newer version on the shared stub set
 * it back in finally, because a version left set raises the upgrade dialog on the next login.
 */
package com.alnora.training;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.FrameLayout;

import com.alnora.training.bean.SimpleBackPage;
import com.alnora.training.service.AppUpgradeService;
import com.alnora.training.service.DownloadService;
import com.alnora.training.service.LogUploadService;
import com.alnora.training.service.UpdateTicketService;
import com.alnora.training.stub.StubServer;
import com.alnora.training.ui.LoginActivity;
import com.alnora.training.ui.MainActivity;
import com.alnora.training.ui.PageNavigator;
import com.alnora.training.utils.AppUtils;
import com.norvivel.core.AppConfig;
import com.norvivel.core.AppException;
import com.norvivel.core.services.cache.CacheManager;
import com.norvivel.core.utils.DateUtils;
import com.norvivel.core.utils.SystemUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Version check and upgrade, ticket refresh, crash log, download service, time-range check. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The dialog showing this text, once it is up. */
    private static Dialog dialogWith(String text) throws InterruptedException {
        // Polls because the dialog appears only after the version request answers; the text must
        // be in the dialog's view tree and the dialog must still be showing.
        AppRun.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && AppRun.texts(d.getWindow().getDecorView()).contains(text);
        }, 10000);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Buttons can be looked up by which (BUTTON_POSITIVE, BUTTON_NEGATIVE) only on an AlertDialog;
     * the looper is idled so the button handler's effects are in place.
     */
    private static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The oldest started service of this type still queued (others are skipped). */
    private static Intent startedService(Class<?> type) {
        // Each getNextStartedService call takes the intent off the queue, so skipped services are
        // gone for later calls; null means no service of this type was queued.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        return null;
    }

    /** Waits for the app to start an activity the predicate accepts (others are skipped). */
    private static Intent startedActivity(Predicate<Intent> wanted) throws InterruptedException {
        // The intent comes out of the lambda through a one-element array; it stays null if no
        // accepted activity turns up.
        Intent[] found = new Intent[1];
        AppRun.waitFor(() -> {
            // Drains the queue on every poll, so unrelated activities started meanwhile are thrown
            // away.
            for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
                if (wanted.test(i)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, 10000);
        return found[0];
    }

    private static String uriOf(File f) {
        return Uri.fromFile(f).toString();
    }

    @Test
    public void versionCheckOnHomeOffersUpgradeAndLaterIgnoresItForADay() throws Exception {
        StubServer server = AppRun.server();
        // Publishes version 2.0.0 with code 2 and release notes, not forced, so the app, at code
        // 1, finds an upgrade.
        server.setLatestVersion("2.0.0", 2, "修复了若干问题", false);
        try {
            Activity main = AppRun.login("student", "123456");
            assertTrue(main instanceof MainActivity);
            // The home page checks the version after a delay; moving the looper on 1300 ms lets
            // the check run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
            Dialog dialog = dialogWith("修复了若干问题");
            assertTrue(AppRun.texts(dialog.getWindow().getDecorView()).containsAll(Arrays.asList("发现新版本", "升级", "稍后提醒")));
            // The negative button (稍后提醒) stores "1" under the ignore key in the cache, after which
            // shouldCheckVersion returns false.
            click(dialog, DialogInterface.BUTTON_NEGATIVE);
            assertEquals("1", CacheManager.getInstance(app()).getAsObject(ServerConfig.ignoreUpdateKey));
            assertFalse(AppUtils.shouldCheckVersion());
        } finally {
            // An empty version and code 0 put the stub back to having nothing newer.
            server.setLatestVersion("", 0, "", false);
        }
    }

    @Test
    public void versionCheckInSettingsDownloadsAndInstallsOrLogsOut() throws Exception {
        StubServer server = AppRun.server();
        try {
            Activity main = AppRun.login("student", "123456");
            PageNavigator.openSimplePage(main, SimpleBackPage.SETTING);
            // The settings page is reached by following the activity that openSimplePage started.
            Activity settings = AppRun.follow(main);
            settings.findViewById(R.id.rl_check_update).performClick();
            // While the stub has nothing newer, the check says 已经是新版本了, closed with its positive
            // button.
            click(dialogWith("已经是新版本了"), DialogInterface.BUTTON_POSITIVE);

            server.setLatestVersion("2.0.0", 2, "必须升级", true);
            settings.findViewById(R.id.rl_check_update).performClick();
            Dialog forced = dialogWith("必须升级");
            // A forced upgrade dialog cannot be cancelled, so the only ways out are its two
            // buttons.
            assertFalse(shadowOf(forced).isCancelable());
            click(forced, DialogInterface.BUTTON_POSITIVE);
            // Accepting starts AppUpgradeService with the download URL of the stub's archive for
            // version code 2.
            Intent upgrade = startedService(AppUpgradeService.class);
            String url = server.origin() + "/download/training-2.apk";
            assertEquals(url, upgrade.getStringExtra("downloadUrl"));

            // the device has storage and accepts the archive as a package
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // The service saves under upgrade/ in the app cache dir, naming the file by its
            // URL-encoded download URL; the test builds the same path to compare with.
            File apk = new File(SystemUtils.getAppCacheDir(app()) + "/upgrade/" + URLEncoder.encode(url));
            // Registers package info for that path so the package manager accepts the downloaded
            // file as an installable archive.
            shadowOf(app().getPackageManager()).setPackageArchiveInfo(apk.getPath(), new PackageInfo());
            // Robolectric only records startService calls, so the service is built from the
            // captured intent and its start command run by hand.
            ServiceController<AppUpgradeService> service = Robolectric.buildService(AppUpgradeService.class, upgrade).create().startCommand(0, 1);
            // The install shows up as an ACTION_VIEW intent on the file with the package-archive
            // MIME type.
            Intent install = startedActivity(i -> Intent.ACTION_VIEW.equals(i.getAction()));
            assertEquals(uriOf(apk), install.getData().toString());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(app().getString(R.string.app_upgrade_download_sucess), ShadowToast.getTextOfLatestToast());
            // More than 64 KiB shows the body was actually written to the file.
            assertTrue(apk.length() > 64 * 1024);
            assertEquals("GET", server.lastRequest("training-2.apk").method);
            // The notification is read from the private field notification by reflection, and its
            // custom view is inflated into a FrameLayout to read its texts.
            Field f = AppUpgradeService.class.getDeclaredField("notification");
            f.setAccessible(true);
            android.app.Notification n = (android.app.Notification) f.get(service.get());
            assertTrue(AppRun.texts(n.contentView.apply(app(), new FrameLayout(app()))).contains("下载完成。"));
            // a restart by the system (no intent) and a tap on the notification (no URL) start nothing
            service.get().onStartCommand(null, 0, 2);
            service.get().onStartCommand(shadowOf(n.contentIntent).getSavedIntent(), 0, 3);

            // Declining a forced upgrade logs the user out and goes back to the login page.
            settings.findViewById(R.id.rl_check_update).performClick();
            click(dialogWith("必须升级"), DialogInterface.BUTTON_NEGATIVE);
            assertFalse(AppContext.getInstance().isLogin());
            // Intents with no component, such as the install intent, are skipped here.
            assertEquals(LoginActivity.class.getName(), startedActivity(i -> i.getComponent() != null).getComponent().getClassName());
        } finally {
            server.setLatestVersion("", 0, "", false);
        }
    }

    @Test
    public void ticketServiceLogsInAgainAndStoresNewTickets() throws Exception {
        StubServer server = AppRun.server();
        AppRun.login("teacher", "123456");
        // The tickets from login are kept to compare with the ones the service stores.
        String service = AppContext.getPreference("user.serviceTicket", "");
        String granting = AppContext.getPreference("user.grantingTicket", "");
        assertFalse(service.isEmpty());
        server.clearRequests();
        ServiceController<UpdateTicketService> controller = Robolectric.buildService(UpdateTicketService.class, new Intent()).create().startCommand(0, 1);
        try {
            // the timer's first run is immediate; later runs repeat every ticketRefreshMinutes minutes
            AppRun.waitFor(() -> !service.equals(AppContext.getPreference("user.serviceTicket", "")), 10000);
        } finally {
            // Destroys the service even when the wait fails, so it does not outlive the test.
            controller.destroy();
        }
        // The refresh logs in again with the saved user name and password at sso/login, then hands
        // the new service ticket to api/v1/login.
        assertEquals("teacher", server.lastRequest("sso/login").param("username"));
        assertEquals("123456", server.lastRequest("sso/login").param("password"));
        String fresh = AppContext.getPreference("user.serviceTicket", "");
        assertEquals(fresh, server.lastRequest("api/v1/login").param("serviceTicket"));
        assertFalse(granting.equals(AppContext.getPreference("user.grantingTicket", "")));
        // The cookie property pairs the stub's session cookie name with the new granting ticket.
        assertEquals(StubServer.SESSION_COOKIE + "=" + AppContext.getPreference("user.grantingTicket", ""),
                AppContext.getInstance().getProperty(AppConfig.COOKIE_KEY));
    }

    @Test
    public void crashWritesLogAndNextStartUploadsIt() throws Exception {
        StubServer server = AppRun.server();
        // Deletes any earlier log so the file read below can only be the one this crash writes.
        File log = AppConfig.getFile("ut.log");
        log.delete();
        // AppException is the default uncaught handler; calling it directly acts out a crash
        // without throwing anything.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof AppException);
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("t5 crash"));
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The log starts with the app version, OS version and device model before the stack trace.
        assertTrue(text.contains("App Version: 1.0.0_1") && text.contains("OS Version:") && text.contains("Model:"));
        assertTrue(text.contains("IllegalStateException: t5 crash"));
        AppRun.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("程序出现异常"), 10000);
        // the prompt closes the app once the toast has gone
        AppRun.waitFor(() -> {
            // Each poll moves the clock 4 s so the delayed close can happen; ShadowProcess only
            // records the kill, so the test keeps running.
            ShadowSystemClock.advanceBy(Duration.ofMillis(4000));
            return ShadowProcess.wasKilled(Process.myPid());
        }, 10000);

        server.clearRequests();
        // Starting AppStart again queues LogUploadService for the log left by the crash; the test
        // then runs that service itself.
        AppRun.start(AppStart.class, new Intent());
        Intent upload = startedService(LogUploadService.class);
        Robolectric.buildService(LogUploadService.class, upload).create().startCommand(0, 1);
        // The log file disappearing marks the upload as done; the request carries the report type
        // and the trimmed log text.
        AppRun.waitFor(() -> !log.exists(), 10000);
        assertEquals("android", server.lastRequest("uploadLog").param("report"));
        assertEquals(text.trim(), server.lastRequest("uploadLog").param("content"));
    }

    @Test
    public void downloadServiceDownloadsWithProgressAndInstalls() throws Exception {
        StubServer server = AppRun.server();
        String url = server.origin() + "/download/training-3.apk";
        Intent bind = new Intent(app(), DownloadService.class)
                .putExtra(DownloadService.EXTRA_DOWNLOAD_URL, url).putExtra(DownloadService.EXTRA_TITLE, "新版");
        // Only create() runs, because the service is driven through its binder rather than start
        // commands.
        DownloadService service = Robolectric.buildService(DownloadService.class, bind).create().get();
        DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service.onBind(bind);
        // A concurrent list, since progress reports may arrive from another thread while the test
        // reads the list.
        List<Object> told = new CopyOnWriteArrayList<>();
        binder.setListener(told::add);
        binder.startDownload();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 is the download notification; its text is built from EXTRA_TITLE.
        android.app.Notification shown = shadowOf(nm).getNotification(0);
        assertTrue(AppRun.texts(shown.contentView.apply(app(), new FrameLayout(app()))).contains("正在下载新版"));
        Intent install = startedActivity(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        // The file goes into the training download dir under the last segment of the URL.
        File file = new File(AppConfig.getTrainingPath("download") + "training-3.apk");
        assertEquals(uriOf(file), install.getData().toString());
        assertTrue(file.length() > 64 * 1024);
        // Progress comes once for each step of 10, up to 100.
        assertEquals(Arrays.asList(10, 20, 30, 40, 50, 60, 70, 80, 90, 100), told);
        assertTrue(binder.isFinished() && binder.isCompleted());
        // The notification is removed once the download completes.
        assertNull(shadowOf(nm).getNotification(0));

        // cancelled at its first progress: the download stops and nothing is installed
        DownloadService.DownloadBinder stopping = (DownloadService.DownloadBinder) Robolectric.buildService(DownloadService.class, bind).create().get().onBind(bind);
        stopping.setListener(progress -> stopping.cancelDownload());
        stopping.startDownload();
        // A cancelled download sends no event to wait for, so this waits out a fixed second;
        // waitFor's 2000 ms limit is longer, so the condition always turns true first.
        long end = System.currentTimeMillis() + 1000;
        AppRun.waitFor(() -> System.currentTimeMillis() > end, 2000);
        assertFalse(stopping.isFinished());
        assertNull(shadowOf(nm).getNotification(0));
        // a download that fails leaves no notification
        Intent missing = new Intent(bind).putExtra(DownloadService.EXTRA_DOWNLOAD_URL, server.origin() + "/download/missing.zip");
        DownloadService.DownloadBinder failing = (DownloadService.DownloadBinder) Robolectric.buildService(DownloadService.class, missing).create().get().onBind(missing);
        failing.startDownload();
        // The notification shows while the request is running and is removed after it fails.
        assertNotNull(shadowOf(nm).getNotification(0));
        AppRun.waitFor(() -> shadowOf(nm).getNotification(0) == null, 10000);
    }

    @Test
    public void timeRangeSelfCheckPrintsItsExpectedAnswers() {
        // DateUtils.main prints the results of its own time-range checks; stdout is captured,
        // always restored in finally, and the seven whitespace-separated answers are compared in
        // order.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            DateUtils.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals(Arrays.asList("true", "true", "false", "false", "true", "false", "true"),
                Arrays.asList(bytes.toString().trim().split("\\s+")));
    }
}
