/*
 * Robolectric tests of the rules the app's jobs depend on, each test setting up its own input and
 * reading the result back through the library's public calls. Probe gathers whatever reaches a
 * JsonResponseHandler in a thread-safe list, and answer polls that list, so asynchronous HTTP
 * callbacks can be checked as they arrive. ListPage subclasses BaseListFragment only to expose its
 * protected fields and callbacks, so pages, failures and cache hits are fed to it directly, with
 * no server involved. Tests that change shared state (the server's latest version, the base URL,
 * the default time zone) restore it in finally blocks.
 */
package com.norvivel.core;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnora.training.AppContext;
import com.alnora.training.AppRun;
import com.alnora.training.bean.RespVersion;
import com.alnora.training.stub.StubServer;
import com.alnora.training.ui.base.BaseListAdapter;
import com.alnora.training.ui.base.BaseListFragment;
import com.norvivel.core.bean.Result;
import com.norvivel.core.bean.User;
import com.norvivel.core.services.cache.CacheManager;
import com.norvivel.core.services.http.ApiClient;
import com.norvivel.core.services.http.JsonResponseHandler;
import com.norvivel.core.utils.CryptoUtils;
import com.norvivel.core.utils.DateUtils;
import com.norvivel.core.utils.FileDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import cz.msebera.android.httpclient.Header;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules the jobs rest on: response parsing, URLs, stores, dates, cipher and list states. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    /**
     * The key the app's stored password can be decrypted with, as the user test shows for
     * user.pwd; the cipher test uses it too.
     */
    private static final String KEY = "YOUR_ENCRYPTION_KEY";

    /** Records what reaches a handler: the bean, the args or "error:" + message. */
    private static class Probe<T> extends JsonResponseHandler<T> {
        /**
         * Callbacks can arrive on another thread while answer reads the list, so the list must be
         * thread-safe.
         */
        final List<Object> got = new CopyOnWriteArrayList<>();

        /**
         * With no arguments the bean type is taken from the anonymous subclass's generic argument.
         */
        Probe() {
        }

        /**
         * The args are handed to the handler and come back with the bean through
         * onSuccessWithArgs.
         */
        Probe(Object... args) {
            super(args);
        }

        @Override
        public void onSuccessObject(int statusCode, T object) {
            got.add(object);
        }

        @Override
        public void onSuccessWithArgs(int statusCode, T object, Object... args) {
            // Each success with args is recorded as a pair of the bean and the list of args.
            got.add(Arrays.asList(object, Arrays.asList(args)));
        }

        @Override
        public void onError(String error) {
            got.add("error:" + error);
        }
    }

    private static <T> Object answer(Probe<T> handler) throws InterruptedException {
        // Only the first thing recorded is returned, after waiting up to 10 seconds for it.
        AppRun.waitFor(() -> !handler.got.isEmpty(), 10000);
        return handler.got.get(0);
    }

    @Test
    public void jsonHandlerParsesBeansAndSendsBadAnswersToOnError() throws Exception {
        StubServer server = AppRun.server();
        // The server now offers a forced update with version code 2; the finally block resets it.
        server.setLatestVersion("2.0.0", 2, "说明", true);
        try {
            // the bean type comes from the subclass's generic argument, then from the Class given
            Probe<RespVersion> typed = new Probe<RespVersion>() { };
            ApiClient.post("check-update", typed);
            RespVersion version = (RespVersion) answer(typed);
            assertTrue(version.OK());
            // The download URL is built from the server's origin and the version code, 2.
            assertEquals(server.origin() + "/download/training-2.apk", version.getRs().getDownloadUrl());
            // The forced flag set as true comes back as 1.
            assertEquals(1, version.getRs().getForce());
            List<Object> got = new ArrayList<>();
            // A raw handler has no generic argument to read, so the bean class is passed to the
            // constructor instead.
            new JsonResponseHandler(RespVersion.class) {
                @Override
                public void onSuccessObject(int statusCode, Object object) {
                    got.add(object);
                }
            }.onSuccess(200, new Header[0], "{\"code\":1,\"reason\":\"无权限\"}");
            assertEquals("无权限", ((RespVersion) got.get(0)).getReason());
            // args given to the handler come back with the bean, and onSuccessObject is not called
            Probe<RespVersion> withArgs = new Probe<RespVersion>("tag", 7) { };
            // The body is only a code, enough for a bean to be parsed and paired with the args.
            withArgs.onSuccess(200, new Header[0], "{\"code\":0}");
            assertEquals(Arrays.asList("tag", 7), ((List<?>) withArgs.got.get(0)).get(1));
        } finally {
            server.setLatestVersion("", 0, "", false);
        }
        Probe<RespVersion> empty = new Probe<RespVersion>() { };
        // The body null parses to no object, which onError reports with the handler's empty-object
        // message.
        empty.onSuccess(200, new Header[0], "null");
        assertEquals("error:返回对象为空.", empty.got.get(0));
        Probe<RespVersion> missing = new Probe<RespVersion>() { };
        // An absolute URL to a page the server lacks turns the HTTP failure into an onError call.
        ApiClient.get(server.origin() + "/no-such-page", missing);
        assertTrue(((String) answer(missing)).startsWith("error:"));
    }

    @Test
    public void apiClientFormatsRelativePathsAndKeepsAbsoluteUrls() {
        String saved = ApiClient.getBaseUrl();
        try {
            // The base URL is a format whose %s receives the relative path.
            ApiClient.setBaseUrl("http://127.0.0.1:9/ssl-api/api/v1/%s");
            assertEquals("http://127.0.0.1:9/ssl-api/api/v1/check-update", ApiClient.buildUrl("check-update"));
            assertEquals("http://sso.host/sso/1.0/sso/login", ApiClient.buildUrl("http://sso.host/sso/1.0/sso/login"));
            assertEquals("https://cdn.host/a.apk", ApiClient.buildUrl("https://cdn.host/a.apk"));
            ApiClient.setBaseUrl("https://other.host/v2/%s?lang=zh");
            // The %s can sit anywhere in the base, so text after it, such as a query, is kept.
            assertEquals("https://other.host/v2/units?lang=zh", ApiClient.buildUrl("units"));
        } finally {
            ApiClient.setBaseUrl(saved);
        }
    }

    @Test
    public void appConfigWritesAreReadBackByTheApp() {
        AppContext app = AppContext.getInstance();
        AppConfig config = AppConfig.getInstance(app);
        // A put is readable through the app's getProperty at once.
        config.put("t5.a", "一");
        assertEquals("一", app.getProperty("t5.a"));
        Properties more = new Properties();
        more.setProperty("t5.a", "二");
        more.setProperty("t5.b", "b");
        // Merging overwrites keys already present and adds new ones.
        config.merge(more);
        assertEquals("二", app.getProperty("t5.a"));
        // Remove takes several keys, and one that is absent is ignored.
        config.remove("t5.a", "t5.none");
        assertFalse(app.hasKey("t5.a"));
        assertEquals("b", app.getProperties().getProperty("t5.b"));

        User user = new User();
        user.setUid(7);
        // Role 10 is what makes isTeacher true below.
        user.setRole(10);
        user.setUsername("t5user");
        user.setPwd("秘密pw");
        user.setSchoolId(3);
        user.setOpenId("open-7");
        app.saveUser(user);
        User read = app.getLoginUser();
        assertEquals("t5user", read.getUsername());
        assertEquals(Integer.valueOf(3), read.getSchoolId());
        assertTrue(app.isLogin() && app.isTeacher());
        // The password is stored under user.pwd in encrypted form and decrypts with KEY to the
        // original.
        assertEquals("秘密pw", CryptoUtils.decrypt(KEY, app.getProperty("user.pwd")));
        app.logout();
        assertFalse(app.isLogin());
        // Logging out removes the stored username as well.
        assertNull(app.getProperty("user.username"));

        AppContext.setPreference("t5.pref", "x");
        // The static setPreference writes the same preferences AppConfig.getPreferences reads.
        assertEquals("x", AppConfig.getPreferences(app).getString("t5.pref", null));
    }

    private static Date at(String text) {
        return DateUtils.parseDateTime(text);
    }

    private static String day(Calendar c) {
        return DateUtils.formatDateTime(c.getTime());
    }

    @Test
    public void dateRangesAndOffsets() {
        // same-day range: both ends inclusive; over midnight: up to and including the end
        assertTrue(DateUtils.isInTimeRange(at("2014-11-29 08:30:00"), "08:30", "20:00"));
        // The end minute counts to its last second: 20:00:59 is inside, 20:01:00 is not.
        assertTrue(DateUtils.isInTimeRange(at("2014-11-29 20:00:59"), "08:30", "20:00"));
        assertFalse(DateUtils.isInTimeRange(at("2014-11-29 20:01:00"), "08:30", "20:00"));
        // A start later than the end wraps past midnight, so 22:00 to 03:00 covers 23:59 and 03:00
        // but not 03:01.
        assertTrue(DateUtils.isInTimeRange(at("2014-11-30 03:00:00"), "22:00", "03:00"));
        assertFalse(DateUtils.isInTimeRange(at("2014-11-30 03:01:00"), "22:00", "03:00"));
        assertTrue(DateUtils.isInTimeRange(at("2014-11-29 23:59:00"), "22:00", "03:00"));

        // The start of the next day rolls over into the next year.
        assertEquals("2015-01-01 00:00:00", day(DateUtils.getNextDayStart(at("2014-12-31 16:53:00"))));
        // A day offset also resets the time to midnight; one day back from 2016-03-01 is
        // 2016-02-29 because 2016 is a leap year.
        assertEquals("2016-02-29 00:00:00", day(DateUtils.getDayOffset(at("2016-03-01 10:00:00"), -1)));
        // Unlike the offsets, addDays keeps the time of day.
        assertEquals("2014-12-01 16:53:00", day(DateUtils.addDays(at("2014-11-30 16:53:00"), 1)));
        // A year on from 2016-02-29 gives 2017-03-01 at midnight, since 2017 has no 29 February.
        assertEquals("2017-03-01 00:00:00", day(DateUtils.getYearOffset(at("2016-02-29 10:00:00"), 1)));

        // The labels change at these hours: 12:00, 13:00, 05:59 and 06:00 each fall on a different
        // side of a boundary.
        assertEquals("中午", DateUtils.getAmPm(at("2014-11-29 12:00:00")));
        assertEquals("下午", DateUtils.getAmPm(at("2014-11-29 13:00:00")));
        assertEquals("晚上", DateUtils.getAmPm(at("2014-11-29 05:59:00")));
        assertEquals("早上", DateUtils.getAmPm(at("2014-11-29 06:00:00")));
        // isAfter is strict, so equal times give false.
        assertFalse(DateUtils.isAfter(at("2014-11-29 06:00:00"), at("2014-11-29 06:00:00")));

        TimeZone saved = TimeZone.getDefault();
        // With the default zone at UTC+8, a local 16:53 formats as 08:53 UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            assertEquals("2014-11-29 08:53:00 UTC", DateUtils.formatUtc(at("2014-11-29 16:53:00")));
            // parseWithZoneOffset reads the text as UTC, so formatting it as UTC gives back the
            // same 10:00.
            Date utc = DateUtils.parseWithZoneOffset("2014-11-29 10:00", "yyyy-MM-dd HH:mm");
            assertEquals("2014-11-29 10:00:00 UTC", DateUtils.formatUtc(utc));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void cacheEntriesExpireAndEveryNameFamilyShareOneStore() throws Exception {
        CacheManager cache = CacheManager.getInstance(RuntimeEnvironment.getApplication());
        // This entry lives for one second and is polled until it expires.
        cache.put("t5.short", "一秒", 1);
        cache.saveObject("t5.obj", new ArrayList<>(Arrays.asList("a", "b")), 0);
        cache.saveCache("t5.text", "文本", 60);
        assertEquals("一秒", cache.readObject("t5.short"));
        // The put/get, saveObject/readObject and saveCache/readCache names all reach one store, so
        // any reader finds an entry however it was saved.
        assertEquals(Arrays.asList("a", "b"), CacheManager.get("t5.obj"));
        assertEquals(Arrays.asList("a", "b"), cache.getCache("t5.obj"));
        assertEquals("文本", CacheManager.get(RuntimeEnvironment.getApplication()).readCache("t5.text"));
        // The wait is up to 5 seconds for the one-second entry to expire.
        AppRun.waitFor(() -> cache.getAsObject("t5.short") == null, 5000);
        // The 60-second entry is still readable after the short one has expired.
        assertEquals("文本", cache.getAsObject("t5.text"));
        CacheManager.put("t5.obj", null);
        // Putting null leaves nothing readable under the key.
        assertNull(cache.readCache("t5.obj"));
        cache.clear();
        assertNull(cache.getCache("t5.text"));
    }

    @Test
    public void cipherRoundTripsOnlyWithItsKey() {
        String secret = CryptoUtils.encrypt(KEY, "密码 123456");
        assertEquals("密码 123456", CryptoUtils.decrypt(KEY, secret));
        // Encrypting the same text twice gives different results, so a ciphertext can only be
        // checked by decrypting it.
        assertNotEquals(secret, CryptoUtils.encrypt(KEY, "密码 123456"));
        // With another key the result is not the original text, whether or not it is null.
        assertNotEquals("密码 123456", CryptoUtils.decrypt("OTHER_KEY", secret));
        // Input that encrypt did not produce, and the empty string, decrypt to null instead of
        // throwing.
        assertNull(CryptoUtils.decrypt(KEY, "bm90IGEgY2lwaGVy"));
        assertNull(CryptoUtils.decrypt(KEY, ""));
    }

    public static class Rows extends BaseListAdapter<Result> {
        @Override
        protected View getRealView(int position, View convertView, ViewGroup parent) {
            // Only data rows are built here; the footer at the last position comes from
            // BaseListAdapter, as footer() reads it.
            return new TextView(parent.getContext());
        }
    }

    public static class ListPage extends BaseListFragment<Result> {
        int starts;
        boolean cache;

        @Override
        protected void onLoadStart() {
            // Counts how many loads began, so a test can tell a network load from a cache hit.
            starts++;
        }

        @Override
        protected boolean isCacheEnabled() {
            return cache;
        }

        void answer(Result entity) {
            if (entity == null) {
                // A null entity stands for a timed-out request and goes to onError; anything else
                // is delivered as a success with status 200.
                listCallback.onError("timeout");
            } else {
                listCallback.onSuccessObject(200, entity);
            }
        }

        @Override
        protected BaseListAdapter createAdapter() {
            return new Rows();
        }

        @Override
        protected String getCacheKeyPrefix() {
            return "t5_list";
        }

        void page(int index, List<Result> rows) {
            // pageIndex is set first because handleList judges the rows by the page they belong
            // to.
            pageIndex = index;
            handleList(rows);
        }

        void load() {
            loadData(false);
        }

        String key() {
            return getCacheKey();
        }

        void fail(int index) {
            pageIndex = index;
            onLoadError(null);
        }

        BaseListAdapter adapter() {
            return adapter;
        }

        int errorState() {
            return mErrorLayout.getErrorState();
        }

        String footer() {
            // The last adapter position is the footer row, whose first text is the load state.
            View row = adapter.getView(adapter.getCount() - 1, null, mListView);
            return AppRun.texts(row).get(0);
        }
    }

    private static List<Result> rows(int from, int to) {
        List<Result> out = new ArrayList<>();
        for (int id = from; id <= to; id++) {
            Result r = new Result();
            r.setId(id);
            out.add(r);
        }
        return out;
    }

    @Test
    public void listPagesMoveThroughMoreNoMoreErrorAndEmpty() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ListPage page = new ListPage();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // A full first page of 20 rows gives 21 items with the footer and leaves the adapter ready
        // to load more.
        page.page(1, rows(1, 20));
        assertEquals(21, page.adapter().getCount());
        assertEquals(BaseListAdapter.STATE_LOAD_MORE, page.adapter().getState());
        assertEquals("加载中...", page.footer());
        page.page(2, rows(19, 23));
        // Ids 19 and 20 are already shown and are dropped, so page 2 adds only 21 to 23; a short
        // page ends the list with the no-more footer.
        assertEquals(20 + 3 + 1, page.adapter().getCount());
        assertEquals("没有更多了", page.footer());
        page.fail(3);
        assertEquals("加载失败", page.footer());
        // A later page's failure shows the failed footer and error state 4 and leaves the list as
        // it was.
        assertEquals(4, page.errorState());
        page.page(1, new ArrayList<Result>());
        assertEquals(1, page.adapter().getCount());
        // An empty first page leaves only the footer and puts the error layout in state 3.
        assertEquals(3, page.errorState());
        page.fail(1);
        // A failed first page puts the error layout in state 1.
        assertEquals(1, page.errorState());
    }

    /** A failed pull or a failed answer ends the refresh, so the next pull loads; a cached page is shown only with the cache on. */
    @Test
    public void aFailedLoadEndsTheRefreshAndTheCacheIsUsedOnlyWhenEnabled() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ListPage page = new ListPage();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        Result failed = new Result();
        failed.setCode(1);
        // Null plays a timed-out request, and a Result with code 1 plays an answer that reports a
        // failure.
        for (Result answer : Arrays.asList(null, failed)) {
            int starts = page.starts;
            page.onRefresh();
            page.answer(answer);
            // After either failure the shared load state is idle again, so the next pull starts a
            // load, as the start count shows.
            assertEquals(BaseListFragment.STATE_IDLE, BaseListFragment.loadState);
            assertEquals(starts + 1, page.starts);
        }

        // A cached Result under the page's own cache key, valid for 60 seconds.
        CacheManager.getInstance(host).putCache(page.key(), new Result(), 60);
        int starts = page.starts;
        page.load();
        // With the cache off, loading ignores the cached entry and starts a load.
        assertEquals(starts + 1, page.starts);
        page.cache = true;
        page.load();
        // With the cache on, the cached page is shown and no load starts.
        assertEquals(starts + 1, page.starts);
    }

    /** Every byte is counted, and a partial file is completed from the server's 206 answer to its Range. */
    @Test
    public void downloaderCountsEveryByteAndResumesAPartialFile() throws Exception {
        String url = AppRun.server().origin() + "/download/training-3.apk";
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "resume.apk");
        // A full download that does not append returns the number of bytes written, which equals
        // the file's length.
        long count = FileDownloader.download(url, file, false, null);
        assertEquals(file.length(), count);
        byte[] all = Files.readAllBytes(file.toPath());
        // The file is cut back to its first 1000 bytes to play an interrupted download.
        Files.write(file.toPath(), Arrays.copyOf(all, 1000));
        // Resuming requests the rest from byte 1000 and counts only the bytes it adds.
        assertEquals(all.length - 1000, FileDownloader.download(url, file, true, null));
        assertArrayEquals(all, Files.readAllBytes(file.toPath()));
    }
}
