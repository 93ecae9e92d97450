/*
 * Tests the notification features end to end. Each test logs in through AppRun, opens the messages
 * page from the drawer and waits on the list's EmptyLayout and adapter while the StubServer
 * answers. Helpers turn a ListView into row titles with a trailing "*" for a visible unread mark,
 * and turn the server's recorded answers into the same form, so screen and server can be compared
 * item for item. The server store is shared by all tests in the JVM, so tests change it under its
 * lock and reset or tolerate what others left, such as read marks and added notifications.
 */
package com.alnora.training;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alnora.training.bean.RespNotification;
import com.alnora.training.bean.SimpleBackPage;
import com.alnora.training.stub.StubRequest;
import com.alnora.training.stub.StubServer;
import com.alnora.training.ui.NotificationDetailActivity;
import com.alnora.training.ui.PageNavigator;
import com.alnora.training.ui.SimpleBackActivity;
import com.alnora.training.ui.fragment.NotificationFragment;
import com.alnora.training.ui.widget.EmptyLayout;
import com.norvivel.core.services.cache.CacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Notification lists, their detail, publishing and push, run from the drawer and the
 * push receiver against the stand-in server; then the list cursor/merge rule and the list states.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /** Lists by type with the server's unread marks; a failed pull shows the error, a tap retries. */
    @Test
    public void notificationListsByTypeWithUnreadMarksAndRetry() throws Exception {
        StubServer server = AppRun.server();
        // The student's drawer entry opens the plain NOTIFICATION page; the teacher below gets the
        // tabbed pager instead, so the page depends on the logged-in user.
        SimpleBackActivity page = openMessages("student");
        assertEquals(SimpleBackPage.NOTIFICATION, pageOf(page));
        NotificationFragment list = (NotificationFragment) page.getCurrentFragment();
        ListView rows = loaded(list);
        // The request is checked as the server recorded it: type 0 with cursor 0.
        assertEquals(List.of("0", "0"), List.of(server.lastRequest("notifications").param("type"),
                server.lastRequest("notifications").param("cursor")));
        // The rows must equal the server's answer item for item, unread marks and order included.
        assertEquals(answered(server, "0"), shown(rows));
        assertTrue(titles(rows).containsAll(List.of("期中考试安排", "本周英语练习")));

        EmptyLayout state = list.getView().findViewById(R.id.error_layout);
        // Only the base URL changes. The refresh after it is expected to end in error state 1 with
        // the retry text, and restoring the origin before the click lets the retry reach state 4.
        ServerConfig.useServer(server.origin() + "/unreachable");
        list.onRefresh();
        AppRun.waitFor(() -> state.getErrorState() == 1, 10000);
        assertEquals(List.of("加载失败，点击重试"), AppRun.texts(state));
        ServerConfig.useServer(server.origin());
        state.performClick();
        AppRun.waitFor(() -> state.getErrorState() == 4, 10000);
        assertTrue(titles(rows).contains("本周英语练习"));

        // Cleared so that answered() and lastRequest see only the teacher's requests, not the
        // student's type-0 calls from above.
        server.clearRequests();
        SimpleBackActivity tabs = openMessages("teacher");
        assertEquals(SimpleBackPage.NOTIFICATION_VIEW_PAGE, pageOf(tabs));
        assertEquals(List.of("收到的通知", "我发布的"), AppRun.texts(tabs.findViewById(R.id.notification_smartTab)));
        // Tab 1 holds the teacher's published list; its rows are compared with the last type-1
        // answer found among the recorded requests.
        ListView published = loaded(tab(tabs, "1"));
        assertEquals(answered(server, "1"), shown(published));
        assertTrue(titles(published).contains("本周英语练习"));
        assertTrue(titles(loaded(tab(tabs, "0"))).contains("期中考试安排"));
    }

    /**
     * An item opens its detail for request 5: title, time and content, read in the cached list
     * and at the server; 查看详情 leads to the view-web page of the configured host with login parameters.
     * The same for the SimpleBackPage.NOTIFICATION_DETAIL page.
     */
    @Test
    public void notificationDetailShowsItMarksItReadAndLinksWithLogin() throws Exception {
        StubServer server = AppRun.server();
        // Store changes are made under its lock, the same lock that the tests below hold to keep a
        // request from being answered.
        synchronized (server.store()) {
            server.store().notification(2).getJSONArray("readBy").clear(); // unread, whatever ran before
        }
        SimpleBackActivity page = openMessages("student");
        ListView rows = loaded((NotificationFragment) page.getCurrentFragment());
        // The row is looked up by its text with the "*", so the test fails here if the unread mark
        // from the cleared readBy is not displayed.
        int at = shown(rows).indexOf("本周英语练习*");
        rows.performItemClick(row(rows, at), at, at);
        // The detail is started for a result; its request code is what ties the later
        // receiveResult back to the list.
        ShadowActivity.IntentForResult opened = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(PageNavigator.REQUEST_NOTIFICATION_DETAIL, opened.requestCode);
        NotificationDetailActivity detail = AppRun.start(NotificationDetailActivity.class, opened.intent);
        WebView web = detail.findViewById(R.id.notification_webview);
        // The HTML arrives only after the server answers, so the test waits for
        // loadDataWithBaseURL instead of reading it at once.
        AppRun.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertEquals("2", server.lastRequest("notification-detail").param("id"));
        // The time is formatted in the JVM's default zone with the pattern the page is expected to
        // show, so the check holds in any zone.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(1700100000000L));
        for (String part : List.of("本周英语练习", time, "<p>请在周五前完成 Unit 1 的全部练习。</p>")) {
            assertTrue(part, html.contains(part));
        }
        String uid = AppContext.getInstance().getLoginUid();
        RespNotification cached = CacheManager.get("alnora_notification_list_0_" + uid);
        // Opening the detail also clears the unread flag at the same position in the cached list,
        // read back with the key built from the login uid.
        assertEquals(0, cached.getRs().getNotifications().get(at).getUnread());
        synchronized (server.store()) {
            assertTrue(server.store().notification(2).getJSONArray("readBy").contains(server.store().userByLogin("student").getIntValue("uid")));
        }
        // The href is handed to the web view client as a tap in the page would be; the activity
        // intent it starts carries the view-web URL with the login parameters.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(html));
        String url = shadowOf(detail).getNextStartedActivity().getDataString();
        assertTrue(url, url.startsWith(server.origin() + "/ssl-api/api/v1/view-web?dest="));
        assertTrue(url, url.endsWith("&username=student"));
        // A 302 shows the server answers the view-web URL with a redirect, which status() does not
        // follow.
        assertEquals(302, status(url));

        detail.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Robolectric does not deliver the result by itself, so it is handed to the list here,
        // after which that row must lose its "*".
        shadowOf(page).receiveResult(opened.intent, Activity.RESULT_OK, null);
        AppRun.waitFor(() -> !shown(rows).get(at).endsWith("*"), 10000);

        Bundle args = new Bundle();
        args.putLong("id", 2);
        Intent intent = new Intent(page, SimpleBackActivity.class)
                .putExtra(SimpleBackActivity.BUNDLE_KEY_PAGE, SimpleBackPage.NOTIFICATION_DETAIL.getValue())
                .putExtra(SimpleBackActivity.BUNDLE_KEY_ARGS, args);
        SimpleBackActivity detailPage = AppRun.start(SimpleBackActivity.class, intent);
        WebView pageWeb = detailPage.findViewById(R.id.notification_webview);
        AppRun.waitFor(() -> shadowOf(pageWeb).getLastLoadDataWithBaseURL() != null, 10000);
        html = shadowOf(pageWeb).getLastLoadDataWithBaseURL().data;
        // Only the date part of the time is required on this page.
        assertTrue(html.contains("本周英语练习") && html.contains(time.substring(0, 10)) && html.contains("请在周五前完成"));
        // This page's href is HTML-escaped, so each &amp; is turned back into & before the URL is
        // checked and fetched.
        url = link(html).replace("&amp;", "&");
        assertTrue(url, url.startsWith(ServerConfig.webHost + "/ssl-api/api/v1/view-web?dest=") && url.endsWith("&username=student"));
        assertEquals(302, status(url));

        // the page left before the server answers: the answer finds its web view released
        server.clearRequests();
        // The page starts and its fragment is removed while the lock is held, so the removal is
        // certain to happen before the detail answer is sent.
        synchronized (server.store()) {
            SimpleBackActivity left = AppRun.start(SimpleBackActivity.class, intent);
            left.getSupportFragmentManager().beginTransaction().remove(left.getCurrentFragment()).commitNow();
        }
        // The test passes when handling the late answer on the main looper throws nothing.
        answerHandled(server, "notification-detail");
    }

    /** Publish from the list menu: missing fields give messages; the notification reaches the classes, tab 1 shows it. */
    @Test
    public void publishNotificationReachesClassesAndShowsInTabOne() throws Exception {
        StubServer server = AppRun.server();
        SimpleBackActivity tabs = openMessages("teacher");
        loaded(tab(tabs, "0"));
        // The publish menu item of the tab page starts the NOTIFICATION_ADD page, which follow
        // picks up.
        shadowOf(tabs).clickMenuItem(R.id.publish);
        SimpleBackActivity add = (SimpleBackActivity) AppRun.follow(tabs);
        assertEquals(SimpleBackPage.NOTIFICATION_ADD, pageOf(add));
        ListView classes = add.findViewById(R.id.lv_classes);
        // The class rows come from the server, so the test waits until both of the teacher's
        // classes are listed.
        AppRun.waitFor(() -> classes.getAdapter().getCount() == 2, 10000);
        View submit = add.findViewById(R.id.btn_submit);
        // Missing fields are reported one at a time in a fixed order (title, then classes, then
        // content), so each tap fills one more field and checks the next message.
        tap(submit);
        assertEquals("请输入标题.", ShadowToast.getTextOfLatestToast());
        // nanoTime keeps the title unique in the shared store, so the last stored notification and
        // tab 1's first row can be matched to this run.
        String title = "期末复习安排 " + System.nanoTime();
        ((EditText) add.findViewById(R.id.et_title)).setText(title);
        tap(submit);
        assertEquals("请选择对象.", ShadowToast.getTextOfLatestToast());
        ((CheckBox) row(classes, 0).findViewById(R.id.class_checkbox)).performClick();
        // Row 0 is rebuilt to show the check lives in the adapter, not the view; reusing that view
        // for row 1 must show it unchecked, so recycled rows carry no check over.
        View reused = row(classes, 0);
        assertTrue(((CheckBox) reused.findViewById(R.id.class_checkbox)).isChecked());
        assertFalse(((CheckBox) classes.getAdapter().getView(1, reused, classes).findViewById(R.id.class_checkbox)).isChecked());
        tap(submit);
        assertEquals("请输入正文.", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.et_content)).setText("周三下午复习第一单元。");
        synchronized (server.store()) { // the screen is left while the request waits
            tap(submit);
            // Removing the fragment before the answer checks that success still finishes the
            // activity and shows its toast without the fragment's view.
            add.getSupportFragmentManager().beginTransaction().remove(add.getCurrentFragment()).commitNow();
        }
        AppRun.waitFor(add::isFinishing, 10000);
        assertEquals("发布成功.", ShadowToast.getTextOfLatestToast());
        // The checked row 0 is sent as class id 1, which is also what the stored classIds hold.
        assertEquals("1", server.lastRequest("new-notification").param("classIds"));
        synchronized (server.store()) {
            JSONObject stored = last(server.store().notifications);
            assertEquals(List.of(title, "周三下午复习第一单元。", 2), List.of(stored.getString("title"),
                    stored.getString("content"), stored.getIntValue("fromUid")));
            assertEquals(JSON.parseArray("[1]"), stored.getJSONArray("classIds"));
        }
        ViewPager pager = tabs.findViewById(R.id.pager);
        ListView mine = loaded(tab(tabs, "1"));
        // After publishing, the pager must move to tab 1 and the new title must become its first
        // row.
        AppRun.waitFor(() -> pager.getCurrentItem() == 1 && titles(mine).indexOf(title) == 0, 10000);
    }

    /** Registration id → device-token header; received → red dot in the drawer; opened → its detail. */
    @Test
    public void pushStoresTokenShowsDotAndOpensDetail() throws Exception {
        StubServer server = AppRun.server();
        Activity main = AppRun.login("student", "123456");
        View dot = main.findViewById(R.id.notify_dot);
        assertEquals(View.GONE, dot.getVisibility());
        // push() hands the intent to the receiver the manifest declares for its action; the
        // registration id must end up in the uni-device-token preference.
        push(new Intent("cn.jpush.android.intent.REGISTRATION").putExtra("cn.jpush.android.REGISTRATION_ID", "reg-7f3a"));
        assertEquals("reg-7f3a", AppContext.getPreference("uni-device-token", ""));
        push(new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED").putExtra("cn.jpush.android.NOTIFICATION_ID", 3));
        // A received notification shows the drawer dot; opening messages must hide it again and
        // send the stored token as a request header.
        assertEquals(View.VISIBLE, dot.getVisibility());

        main.findViewById(R.id.menu_item_message).performClick();
        loaded((NotificationFragment) ((SimpleBackActivity) AppRun.follow(main)).getCurrentFragment());
        assertEquals("reg-7f3a", server.lastRequest("notifications").header("uni-device-token"));
        assertEquals(View.GONE, dot.getVisibility());

        push(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").putExtra("cn.jpush.android.EXTRA", "{\"id\":\"2\"}"));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotificationDetailActivity.class.getName(), open.getComponent().getClassName());
        // The detail is started from the application context, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        NotificationDetailActivity detail = AppRun.start(NotificationDetailActivity.class, open);
        WebView web = detail.findViewById(R.id.notification_webview);
        AppRun.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000);
        assertEquals("2", server.lastRequest("notification-detail").param("id"));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("本周英语练习"));
        // a message whose extra data holds no number is only logged
        push(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").putExtra("cn.jpush.android.MESSAGE", "hi")
                .putExtra("cn.jpush.android.EXTRA", "{\"link\":\"http://example.com\"}"));
    }

    /**
     * Rule: a later load sends the newest cached item's createTime as cursor and puts only the new items
     * before the cached ones, whose read state is kept; nothing new leaves the list as it was.
     */
    @Test
    public void laterLoadsSendTheCursorAndPrependOnlyNewItems() throws Exception {
        StubServer server = AppRun.server();
        SimpleBackActivity page = openMessages("student");
        NotificationFragment list = (NotificationFragment) page.getCurrentFragment();
        ListView rows = loaded(list);
        List<String> before = shown(rows);
        String uid = AppContext.getInstance().getLoginUid();
        String key = "alnora_notification_list_0_" + uid;
        RespNotification cached = CacheManager.get(key);
        // The cursor is the createTime in milliseconds of the first cached item, the one the merge
        // rule treats as newest.
        long newest = cached.getRs().getNotifications().get(0).getCreateTime().getTime();
        cached.getRs().getNotifications().get(0).setUnread(0); // read in its detail meanwhile
        // Put back so the test can see that the merge keeps the cached read state of that item.
        CacheManager.put(key, cached);
        String title = "新通知 " + System.nanoTime();
        synchronized (server.store()) {
            long id = 0;
            // The new id is one above the store's largest, so it collides with no item that any
            // test added.
            for (int i = 0; i < server.store().notifications.size(); i++) {
                id = Math.max(id, server.store().notifications.getJSONObject(i).getLongValue("id"));
            }
            server.store().notifications.add(JSON.parseObject("{\"content\":\"<p>x</p>\",\"url\":\"\",\"fromUid\":0,"
                    + "\"fromName\":\"教务处\",\"schoolId\":1,\"classIds\":[],\"readBy\":[]}")
                    .fluentPut("id", id + 1).fluentPut("title", title).fluentPut("createTime", newest + 1000));
        }

        list.onRefresh();
        // One more row than before means the merged answer is on screen.
        AppRun.waitFor(() -> rows.getAdapter().getCount() == before.size() + 1, 10000);
        assertEquals(String.valueOf(newest), server.lastRequest("notifications").param("cursor"));
        assertEquals(List.of(title + "*"), answered(server, "0"));
        List<String> expected = new ArrayList<>(before);
        // The old first item shows without "*" because its cached read state wins, and the new
        // item goes in front of it.
        expected.set(0, before.get(0).replace("*", ""));
        expected.add(0, title + "*");
        assertEquals(expected, shown(rows));
        // The merged list is what gets cached, so the next load starts from the new item's time.
        assertEquals(expected.size(), ((RespNotification) CacheManager.get(key)).getRs().getNotifications().size());

        list.onRefresh();
        AppRun.waitFor(() -> !list.isLoading(), 10000);
        // With nothing newer, the second refresh sends the new item's time (newest + 1000) as
        // cursor and leaves every row as it was.
        assertEquals(String.valueOf(newest + 1000), server.lastRequest("notifications").param("cursor"));
        assertEquals(expected, shown(rows));

        // with the cache cleared, the next load asks for everything again
        CacheManager.get(RuntimeEnvironment.getApplication()).clear();
        server.clearRequests();
        list.onRefresh();
        AppRun.waitFor(() -> server.lastRequest("notifications") != null && !list.isLoading(), 10000);
        assertEquals("0", server.lastRequest("notifications").param("cursor"));
        // The full answer holds the same items, so the count equals the merged list's size.
        assertEquals(expected.size(), rows.getAdapter().getCount());
    }

    /** List states of the teacher's home: no classes → 暂无数据; failed pull → error; a tap retries → rows. */
    @Test
    public void teacherListShowsEmptyErrorAndDataStates() throws Exception {
        StubServer server = AppRun.server();
        JSONArray classes;
        synchronized (server.store()) {
            classes = server.store().classes;
            for (int i = 0; i < classes.size(); i++) {
                // teacherUid -2 is not the teacher's uid 2, so the teacher has no classes at
                // login; the finally block restores 2 even if login or the wait fails, since other
                // tests share the store.
                classes.getJSONObject(i).put("teacherUid", -2);
            }
        }
        Activity main;
        try {
            main = AppRun.login("teacher", "123456");
            // The home list must reach state 3, whose text is checked below as 暂无数据.
            AppRun.waitFor(() -> state(main).getErrorState() == 3, 10000);
        } finally {
            synchronized (server.store()) {
                for (int i = 0; i < classes.size(); i++) {
                    classes.getJSONObject(i).put("teacherUid", 2);
                }
            }
        }
        EmptyLayout state = state(main);
        ListView list = main.findViewById(R.id.listview);
        assertEquals(List.of("暂无数据"), AppRun.texts(state));
        assertEquals(0, list.getAdapter().getCount());

        ServerConfig.useServer(server.origin() + "/unreachable");
        ((SwipeRefreshLayout.OnRefreshListener) fragment(main)).onRefresh();
        AppRun.waitFor(() -> state.getErrorState() == 1, 10000);
        assertEquals(List.of("加载失败，点击重试"), AppRun.texts(state));
        ServerConfig.useServer(server.origin());
        state.performClick();
        AppRun.waitFor(() -> state.getErrorState() == 4, 10000);
        // With the classes restored, the retry shows both as rows and the state view is gone.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, state.getVisibility());
    }

    private static Fragment fragment(Activity main) {
        return ((AppCompatActivity) main).getSupportFragmentManager().findFragmentByTag("FLAG_TAG");
    }

    private static EmptyLayout state(Activity main) {
        return fragment(main).getView().findViewById(R.id.error_layout);
    }

    private static SimpleBackActivity openMessages(String user) throws Exception {
        Activity main = AppRun.login(user, "123456");
        main.findViewById(R.id.menu_item_message).performClick();
        return (SimpleBackActivity) AppRun.follow(main);
    }

    private static SimpleBackPage pageOf(SimpleBackActivity host) {
        // The page is read back from the int extra the intent carries; 0 is used when the extra is
        // missing.
        return SimpleBackPage.getPageByValue(host.getIntent().getIntExtra(SimpleBackActivity.BUNDLE_KEY_PAGE, 0));
    }

    /** The tab's list fragment of the teacher's notification pager. */
    private static NotificationFragment tab(SimpleBackActivity host, String type) throws Exception {
        Fragment pager = host.getCurrentFragment();
        // The pager adds its two child fragments after the page starts, so the lookup waits for
        // both.
        AppRun.waitFor(() -> pager.getChildFragmentManager().getFragments().size() == 2, 5000);
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            // Tabs are told apart by their BUNDLE_KEY_CATALOG argument, the same type string that
            // the list requests send.
            if (type.equals(f.getArguments().getString("BUNDLE_KEY_CATALOG"))) {
                return (NotificationFragment) f;
            }
        }
        throw new AssertionError("no tab " + type);
    }

    /** The list once loaded: state hidden and rows there. */
    private static ListView loaded(NotificationFragment fragment) throws Exception {
        EmptyLayout state = fragment.getView().findViewById(R.id.error_layout);
        ListView list = fragment.getView().findViewById(R.id.listview);
        // State 4 alone is not enough: rows must exist too, so a list that stays empty times out
        // here.
        AppRun.waitFor(() -> state.getErrorState() == 4 && list.getAdapter().getCount() > 0, 10000);
        return list;
    }

    /** Waits until the server has answered the request and the app has had the answer. */
    private static void answerHandled(StubServer server, String pathEnd) throws Exception {
        AppRun.waitFor(() -> server.lastRequest(pathEnd) != null && server.lastRequest(pathEnd).response != null, 10000);
        // After the answer is recorded, the main looper keeps running for another half second so
        // the app's handling of it runs before the test goes on.
        long end = System.currentTimeMillis() + 500;
        AppRun.waitFor(() -> System.currentTimeMillis() > end, 1000);
    }

    private static View row(ListView list, int position) {
        // getView without a convertView builds a fresh row each time, so no recycled view affects
        // what is read.
        return list.getAdapter().getView(position, null, list);
    }

    /** Each row's title, with "*" when it shows the unread mark. */
    private static List<String> shown(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            // The title is the row's first visible text; "*" is added when iv_new is visible.
            out.add(AppRun.texts(row).get(0) + (row.findViewById(R.id.iv_new).getVisibility() == View.VISIBLE ? "*" : ""));
        }
        return out;
    }

    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (String s : shown(list)) {
            out.add(s.replace("*", ""));
        }
        return out;
    }

    /** The items of the server's last notifications answer of that type, as shown() writes them. */
    private static List<String> answered(StubServer server, String type) {
        List<String> out = new ArrayList<>();
        StubRequest call = null;
        for (StubRequest r : server.requests()) {
            // The loop keeps overwriting call, so the last matching request wins.
            call = r.path.endsWith("notifications") && type.equals(r.param("type")) ? r : call;
        }
        JSONArray items = JSON.parseObject(call.response).getJSONObject("rs").getJSONArray("notifications");
        for (int i = 0; i < items.size(); i++) {
            out.add(items.getJSONObject(i).getString("title") + (items.getJSONObject(i).getIntValue("unread") == 1 ? "*" : ""));
        }
        return out;
    }

    private static JSONObject last(JSONArray array) {
        return array.getJSONObject(array.size() - 1);
    }

    private static String link(String html) {
        // The link is the single-quoted href of the anchor whose text is 查看详情; a page without it
        // fails with the HTML as the message.
        Matcher m = Pattern.compile("href='([^']*)'>查看详情").matcher(html);
        assertTrue(html, m.find());
        return m.group(1);
    }

    /** The server's status for the URL, redirects not followed. */
    private static int status(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the redirect's own code is returned rather than the
        // target's.
        c.setInstanceFollowRedirects(false);
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    /** A click, then the main looper runs (ButterKnife ignores a second click until it has). */
    private static void tap(View view) throws Exception {
        view.performClick();
        // waitFor with 0 ms idles the main looper once and returns, since the condition is always
        // true.
        AppRun.waitFor(() -> true, 0);
    }

    /** Delivers the intent as the system does a push event: to the receiver the manifest declares for it. */
    private static void push(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The category and package narrow the lookup to this app's receivers, and exactly one must
        // match the action.
        intent.addCategory(app.getPackageName()).setPackage(app.getPackageName());
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
        AppRun.waitFor(() -> true, 0);
    }
}
