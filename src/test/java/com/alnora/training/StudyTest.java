/*
 * Robolectric tests that drive the student side of the app through real activities, fragments,
 * dialogs and the question page's script interface, against the StubServer returned by
 * AppRun.server(). Every test edits one shared server store and shared preferences, so each test
 * that changes them puts them back in a finally block and the order of tests does not matter. The
 * helpers at the end chain together: home() logs in and waits for both tabs, units() opens course
 * 1 from there, and section() goes on to a question page. fromPage() runs script calls off the
 * main thread and then drains the main looper so their posted UI work is done before asserting.
 */
package com.alnora.training;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alnora.training.bean.RespUnit;
import com.alnora.training.service.interf.QuestionWebViewListener;
import com.alnora.training.stub.StubRequest;
import com.alnora.training.stub.StubServer;
import com.alnora.training.ui.LoginActivity;
import com.alnora.training.ui.MainActivity;
import com.alnora.training.ui.PageNavigator;
import com.alnora.training.ui.SimpleBackActivity;
import com.alnora.training.ui.fragment.QuestionFragment;
import com.alnora.training.ui.fragment.StudentFragment;
import com.alnora.training.ui.adapter.QuestionSliderAdapter;
import com.alnora.training.ui.fragment.UnitFragment;
import com.norvivel.core.services.cache.CacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Student home, activating and opening a course, unit list, paper, answering and switching sections
 * against the stand-in server, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class StudyTest {
    /**
     * Name of the first unit of course 1, checked in the unit list and passed as the unit title
     * when a question page is opened directly.
     */
    private static final String UNIT1 = "Unit 1 My Family";

    // ---- jobs ----

    @Test
    public void studentHomeHasATabPerCatalogCachedWithRetryRefreshAndSessionEnd() throws Exception {
        // The same StubServer object is kept so its store can be edited and its requests inspected
        // below.
        StubServer server = AppRun.server();
        MainActivity main = home();
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals("训练", pager.getAdapter().getPageTitle(0));
        assertEquals("阅读", pager.getAdapter().getPageTitle(1));
        assertEquals(List.of("英语听说训练(八年级上)", "英语写作提升"), names(tab(main, "trainings")));
        assertEquals(List.of("英语阅读理解(八年级)"), names(tab(main, "readings")));
        assertTrue(rowTexts(tab(main, "trainings"), 0).contains("开始学习") || rowTexts(tab(main, "trainings"), 0).contains("继续学习"));
        assertTrue(rowTexts(tab(main, "readings"), 0).contains("激活课程"));
        // the tabs stay cached: a new home shows them without asking, a retry asks again
        synchronized (server.store()) {
            server.store().tabs.put("trainings", "训练营");
        }
        try {
            // A second home screen must still show the old first title, because the tabs come from
            // the cache and no request is made.
            MainActivity again = AppRun.start(MainActivity.class, new Intent());
            ViewPager pager2 = again.findViewById(R.id.pager);
            assertEquals("训练", pager2.getAdapter().getPageTitle(0));
            // The retry view is the home screen's own error layout, not a tab's, so tapping it
            // reloads the tab list.
            View retry = homeErrorLayout(again);
            // Pointing the app at a path under the origin makes the next retry fail at the network
            // level.
            ServerConfig.useServer(server.origin() + "/down");
            retry.performClick();
            AppRun.waitFor(() -> AppRun.texts(retry).contains("加载失败，点击重试"), 10000);
            // AppRun.server() is called again before the next retries, which are expected to reach
            // the server's /tutorials answers.
            AppRun.server();
            // A reply with a nonzero code also counts as a failure, so the retry text must appear
            // again even with HTTP 200.
            server.answerNext("/tutorials", 200, "{\"code\":1,\"msg\":\"服务繁忙\"}");
            retry.performClick();
            AppRun.waitFor(() -> AppRun.texts(retry).contains("加载失败，点击重试"), 10000);
            retry.performClick();
            // The third retry succeeds and shows the title set above, which proves a retry skips
            // the cache.
            AppRun.waitFor(() -> "训练营".contentEquals(pager2.getAdapter().getPageTitle(0)), 10000);
        } finally {
            // The title is put back even if an assertion failed, so later tests see the original
            // tabs.
            AppRun.server();
            synchronized (server.store()) {
                server.store().tabs.put("trainings", "训练");
            }
        }
        // pull to refresh asks again; an ended session (10001) logs out to the login page
        server.clearRequests();
        StudentFragment trainings = tab(main, "trainings");
        // onRefresh is called directly; the spinner must already be on when it returns, before any
        // reply arrives.
        trainings.onRefresh();
        SwipeRefreshLayout swipe = trainings.getView().findViewById(R.id.swiperefreshlayout);
        assertTrue(swipe.isRefreshing());
        AppRun.waitFor(() -> server.lastRequest("/tutorials") != null && !swipe.isRefreshing(), 10000);
        synchronized (server.store()) {
            // With every session ended, the next request gets the session-ended reply.
            server.store().endAllSessions();
        }
        tab(main, "readings").onRefresh();
        // Logout happens asynchronously after the reply, so the test polls isLogin instead of
        // asserting at once.
        AppRun.waitFor(() -> !AppContext.getInstance().isLogin(), 10000);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity takes the next queued start, which must be the login page.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Covers three cases: a too-short code caught locally, a well-formed but unknown code rejected
     * by the server, and a spaced valid code that activates course 2.
     */
    @Test
    public void activatingACourseWithItsCodeRefreshesTheList() throws Exception {
        StubServer server = AppRun.server();
        MainActivity main = home();
        StudentFragment readings = tab(main, "readings");
        try {
            EditText code = codeDialog(readings);
            // Five characters fail the local check: the field gets an error and the dialog stays.
            code.setText("AB3DE");
            positive();
            assertEquals("请输入正确的激活码", code.getError().toString());
            // Twenty-five characters pass the local check, so this code is sent and the server's
            // rejection shows as a toast.
            code.setText("AAAAABBBBBCCCCCDDDDDEEEEE");
            positive();
            AppRun.waitFor(() -> "激活码无效".equals(ShadowToast.getTextOfLatestToast()), 10000);

            // A fresh dialog is opened for the second code, going through the confirm prompt
            // again.
            code = codeDialog(readings);
            code.setText("ZX8CV BN5ML K4JHG 6FDS2 QWE3R");
            positive();
            // After activation the readings list is reloaded and its first row offers to start the
            // course.
            AppRun.waitFor(() -> rowTexts(readings, 0).contains("开始学习"), 10000);
            assertEquals("恭喜您,激活成功!", ShadowToast.getTextOfLatestToast());
            StubRequest req = server.lastRequest("active-tutorial");
            assertEquals("2", req.param("tutorialId"));
            assertEquals("ZX8CVBN5MLK4JHG6FDS2QWE3R", req.param("code"));
        } finally {
            synchronized (server.store()) {
                JSONObject user = server.store().userByLogin("student");
                // The cast to Object makes List.remove(Object) run, removing the value 2 rather
                // than the element at index 2.
                user.getJSONArray("activeTutorials").remove((Object) 2);
                // The second activation code is marked unused again so the test can be run again.
                server.store().activationCodes.getJSONObject(1).put("usedBy", 0);
            }
        }
    }

    @Test
    public void openingAnActiveCourseShowsItsUnits() throws Exception {
        AppRun.server();
        MainActivity main = home();
        StudentFragment trainings = tab(main, "trainings");
        // Row 0 of the trainings tab is an active course, so tapping it opens its units instead of
        // asking for a code.
        click(list(trainings), 0);
        SimpleBackActivity units = (SimpleBackActivity) AppRun.follow(main);
        UnitFragment fragment = (UnitFragment) units.getCurrentFragment();
        // Units load after the page opens, so the test waits for the two rows.
        AppRun.waitFor(() -> names(fragment).size() == 2, 10000);
        assertEquals(List.of(UNIT1, "Unit 2 School Life"), names(fragment));
        assertEquals("英语听说训练(八年级上)", units.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void unitListRefreshesAndOffersToResumeTheUnfinishedSection() throws Exception {
        StubServer server = AppRun.server();
        MainActivity main = home();
        // History is stored per logged-in user, keyed by this prefix plus the uid.
        String key = "question_history_url" + AppContext.getInstance().getLoginUid();
        AppContext.setPreference(key, "/page/c/1/u/101/s/2/q/1");
        try {
            // a paper without parts: the resume says so
            CacheManager.getInstance(main).clear();
            // A reply with code 0 and no paper makes the resume find no parts.
            server.answerNext("unit-detail", 200, "{\"code\":0,\"msg\":\"\"}");
            units(main);
            // Opening the units offers the resume at once; accepting it with no paper gives the
            // no-paper toast.
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRun.waitFor(() -> "暂时没有对应的试卷".equals(ShadowToast.getTextOfLatestToast()), 10000);

            SimpleBackActivity units = units(main);
            UnitFragment fragment = (UnitFragment) units.getCurrentFragment();
            server.clearRequests();
            // Refreshing the list also offers the resume again, once the /units request has
            // finished.
            fragment.onRefresh();
            AppRun.waitFor(() -> server.lastRequest("/units") != null && !fragment.isLoading(), 10000);
            AlertDialog resume = dialog();
            assertEquals("你有未完成的题目，是否继续？", messageOf(resume));
            resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AtomicReference<Intent> next = new AtomicReference<>();
            // getNextStartedActivity removes the intent it returns, so updateAndGet keeps the
            // first one found instead of polling past it.
            AppRun.waitFor(() -> next.updateAndGet(i -> i != null ? i : shadowOf(units).getNextStartedActivity()) != null, 10000);
            Bundle args = next.get().getBundleExtra(SimpleBackActivity.BUNDLE_KEY_ARGS);
            // Section index 2 from the history resolves to section s101-3 of part p101-2, the
            // third section counting across parts.
            assertEquals(2, args.getInt(QuestionFragment.KEY_SECTION_IDX));
            assertEquals("s101-3", args.getString(QuestionFragment.KEY_SECTION_ID));
            assertEquals("p101-2", args.getString(QuestionFragment.KEY_PART_ID));
            assertEquals(101L, args.getLong(QuestionFragment.KEY_UNIT_ID));
            assertEquals(1L, args.getLong(QuestionFragment.KEY_TUTORIAL_ID));
        } finally {
            // History is cleared so later tests open at question 0.
            AppContext.setPreference(key, "");
        }
    }

    @Test
    public void openingAUnitShowsItsSectionsOrSaysThereIsNoPaper() throws Exception {
        StubServer server = AppRun.server();
        MainActivity main = home();
        // The cache is cleared so the first tap has to request the paper.
        CacheManager.getInstance(main).clear();
        SimpleBackActivity units = units(main);
        UnitFragment fragment = (UnitFragment) units.getCurrentFragment();
        click(list(fragment), 0);
        ListView drawer = units.findViewById(R.id.navigation_drawer_ques).findViewById(R.id.listview);
        // The drawer lists parts and their sections in one flat list: two parts and three sections
        // make five rows.
        AppRun.waitFor(() -> drawer.getAdapter().getCount() == 5, 10000);
        assertEquals(List.of("Part 1 词汇", "Section A 单词选择", "Section B 单词拼写", "Part 2 阅读", "Section C 短文理解"), names(drawer));
        // The paper is requested by the unit id, 101 for the first row.
        assertEquals("101", server.lastRequest("unit-detail").param("paperId"));
        android.support.v4.widget.DrawerLayout layout = units.findViewById(R.id.drawer_layout);
        // The drawer opens with an animation, so it only reports open after settle() has drawn it
        // through.
        settle(units);
        assertTrue(layout.isDrawerOpen(units.findViewById(R.id.navigation_drawer_ques)));
        // The paper is cached under a key built from the unit id once it has loaded.
        String cacheKey = fragment.buildCacheKey(101L);
        AppRun.waitFor(() -> CacheManager.get(cacheKey) != null, 10000);

        // Unit 102 has no paper, so the tap ends in a toast and opens no drawer.
        click(list(fragment), 1);
        AppRun.waitFor(() -> "暂时没有对应的试卷".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("102", server.lastRequest("unit-detail").param("paperId"));
        // A missing paper is never cached, so the next tap asks again.
        assertNull(CacheManager.get(fragment.buildCacheKey(102L)));
    }

    @Test
    public void answeringASectionSubmitsGradesAndShowsTheResult() throws Exception {
        StubServer server = AppRun.server();
        // The submission count is taken first so the finally block removes only this test's
        // entries.
        int before = server.store().submissions.size();
        try {
            // Drawer row 4 is Section C, the third section counting across parts, so its flat
            // section index is 2.
            SimpleBackActivity page = section(4);
            WebView web = page.findViewById(R.id.webview);
            // History was cleared in section(), so the page opens at question 0 of section index
            // 2.
            assertEquals("file:///android_asset/index.html#!/page/c/1/u/101/s/2/q/0", shadowOf(web).getLastLoadedUrl());
            assertEquals("Section C 短文理解", page.getSupportActionBar().getTitle().toString());
            // The page talks to the app through the script interface registered under the name
            // "android".
            QuestionWebViewListener android = (QuestionWebViewListener) shadowOf(web).getJavascriptInterface("android");
            JSONObject data = JSON.parseObject(fromPage(android::getReqTrainData));
            assertEquals(1L, data.getLongValue("tutorialId"));
            assertEquals(101L, data.getLongValue("unitId"));
            // The page can switch sections itself: the index and title go through the interface,
            // and the title changes later on the main thread.
            fromPage(() -> {
                android.setSectionIdx(2);
                android.setAbBar("Part 2 阅读");
                return null;
            });
            AppRun.waitFor(() -> "Part 2 阅读".contentEquals(page.getSupportActionBar().getTitle()), 5000);

            String answers = "{\"sectionId\":\"s101-3\",\"answers\":{\"q101-4\":\"B\",\"q101-5\":\"A\"}}";
            server.clearRequests();
            // Flat index 2 is passed, matching section s101-3 from sectionOf().
            submit(android, 2, answers);
            // The section has not been submitted yet, so nothing is sent until the confirm dialog
            // is accepted.
            assertNull(server.lastRequest("submit-answer"));
            AlertDialog confirm = dialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The result reaches the page as a javascript: URL calling common.goResult.
            AppRun.waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:common.goResult("), 10000);
            StubRequest req = server.lastRequest("submit-answer");
            assertEquals("p101-2", req.param("partId"));
            // The sectionId parameter carries the flat index given to submitQuesAnswer, "2", not
            // the id s101-3.
            assertEquals("2", req.param("sectionId"));
            assertEquals("101", req.param("paperId"));
            // The answers string reaches the server unchanged.
            assertEquals(answers, req.param("answerJson"));
            // The last stored submission is the one just made; the server graded one of its two
            // answers as correct.
            JSONObject recorded = server.store().submissions.get(server.store().submissions.size() - 1);
            assertEquals("s101-3", recorded.getString("sectionId"));
            assertEquals(1, recorded.getIntValue("correct"));
            // The result URL's last argument is the result route with sectionNo set to the flat
            // index.
            assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("','/android_asset/index.html#!/result/c/1/u/101/s/2/q/0?sectionNo=2');"));
            // the paper is reloaded and cached with the section now submitted
            QuestionFragment fragment = (QuestionFragment) page.getCurrentFragment();
            // After submitting, the paper is requested again and re-cached under the tutorial and
            // unit key with the section marked submitted.
            String key = fragment.buildQuestionKey(1L, 101L);
            AppRun.waitFor(() -> CacheManager.get(key) != null && ((String) CacheManager.get(key)).contains("\"submitted\":true"), 10000);
            assertTrue(server.lastRequest("unit-detail") != null);
        } finally {
            synchronized (server.store()) {
                // Only the submissions added by this test are removed, using the count taken
                // before.
                server.store().submissions.subList(before, server.store().submissions.size()).clear();
            }
        }
    }

    @Test
    public void aDrawerSectionReloadsThePageAtThatSection() throws Exception {
        AppRun.server();
        SimpleBackActivity page = section(1);
        WebView web = page.findViewById(R.id.webview);
        // The page load callbacks are run so the page counts as loaded before the drawer is used.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // On a question page the drawer is opened through its menu item rather than a list tap.
        shadowOf(page).clickMenuItem(R.id.openSlider);
        ListView drawer = page.findViewById(R.id.navigation_drawer_ques).findViewById(R.id.listview);
        AppRun.waitFor(() -> drawer.getAdapter().getCount() == 5, 10000);
        click(drawer, 4);
        AppRun.waitFor(() -> "Section C 短文理解".contentEquals(page.getSupportActionBar().getTitle()), 5000);
        // Choosing a section on an open page reloads the page through script instead of starting a
        // new activity.
        assertEquals("javascript:window.location.reload(true)", shadowOf(web).getLastLoadedUrl());
        // Before the reload, history is set to the chosen section's path at question 0.
        assertEquals("/page/c/1/u/101/s/2/q/0",
                AppContext.getPreference("question_history_url" + AppContext.getInstance().getLoginUid(), ""));
    }

    // ---- rules ----

    @Test
    public void questionHistoryIsStoredOnAPageClearedOnAResultAndResumesTheQuestion() throws Exception {
        AppRun.server();
        MainActivity main = home();
        String key = "question_history_url" + AppContext.getInstance().getLoginUid();
        // The student's own history says question 1.
        AppContext.setPreference(key, "/page/c/1/u/101/s/2/q/1");
        // Another user's history says question 7; it must be ignored, since the page opens at
        // question 1.
        AppContext.setPreference("question_history_url" + "oid-teacher-0002", "/page/c/1/u/101/s/2/q/7");
        // Opens section index 2 directly with the same arguments the resume would give, bypassing
        // the unit list.
        PageNavigator.openQuestion(main, "{}", "p101-2", 1L, 101L, UNIT1, 2, "s101-3", "Section C 短文理解");
        SimpleBackActivity page = (SimpleBackActivity) AppRun.follow(main);
        WebView web = page.findViewById(R.id.webview);
        assertEquals("file:///android_asset/index.html#!/page/c/1/u/101/s/2/q/1", shadowOf(web).getLastLoadedUrl());
        // A finished result page clears the student's history to an empty string.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/index.html#!/result/c/1/u/101/s/2/q/1?sectionNo=2");
        assertEquals("", AppContext.getPreference(key, "x"));
        // A finished question page stores the part of the URL after "#!" as the new history.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/index.html#!/page/c/1/u/101/s/2/q/3");
        assertEquals("/page/c/1/u/101/s/2/q/3", AppContext.getPreference(key, ""));
        // Both keys are cleared so later tests are not resumed.
        AppContext.setPreference(key, "");
        AppContext.setPreference("question_history_url" + "oid-teacher-0002", "");
    }

    @Test
    public void aResultWithQuotesIsMaskedAndAResubmissionNeedsNoConfirm() throws Exception {
        StubServer server = AppRun.server();
        int before = server.store().submissions.size();
        try {
            SimpleBackActivity page = section(2);
            WebView web = page.findViewById(R.id.webview);
            QuestionWebViewListener android = (QuestionWebViewListener) shadowOf(web).getJavascriptInterface("android");
            // The answer value holds an escaped double quote, to check how quotes are carried into
            // the result script.
            String answers = "{\"sectionId\":\"s101-2\",\"answers\":{\"q101-3\":\"bro\\\"ther\"}}";
            submit(android, 1, answers);
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRun.waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:"), 10000);
            String url = shadowOf(web).getLastLoadedUrl();
            // Quote characters reach the script as markers: the answer's double quote shows as
            // @|@, and the result text carries ||| markers.
            assertTrue(url, url.contains("father|||s son") && url.contains("bro@|@ther"));
            // Exactly four single quotes remain, the ones around the two string arguments of the
            // result call, so no quote from the data breaks the script.
            assertEquals(url, 4, url.length() - url.replace("'", "").length());
            // once the reloaded paper says the section is submitted, a new submission asks no confirm
            AppRun.waitFor(() -> sectionOf(android, 1).getBooleanValue("submitted"), 10000);
            // alerts() counts every alert shown so far, so an unchanged count means no new confirm
            // appeared.
            long asked = alerts();
            server.clearRequests();
            // An empty reply lets the submission go through but gives no result to show.
            server.answerNext("submit-answer", 200, "");
            submit(android, 1, answers);
            // The app reports that the answers were sent but the result could not be read.
            AppRun.waitFor(() -> "提交成功,获取结果失败.".equals(ShadowToast.getTextOfLatestToast()), 10000);
            assertEquals(asked, alerts());
            // The earlier confirm is no longer showing, and no new dialog has taken its place.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            synchronized (server.store()) {
                server.store().submissions.subList(before, server.store().submissions.size()).clear();
            }
        }
    }

    @Test
    public void aCachedPaperOpensWithoutARequestUntilTheUnitVersionChanges() throws Exception {
        StubServer server = AppRun.server();
        MainActivity main = home();
        // The cache is cleared so the first tap fetches and caches the paper.
        CacheManager.getInstance(main).clear();
        SimpleBackActivity units = units(main);
        UnitFragment fragment = (UnitFragment) units.getCurrentFragment();
        click(list(fragment), 0);
        AppRun.waitFor(() -> CacheManager.get(fragment.buildCacheKey(101L)) != null, 10000);
        ListView drawer = units.findViewById(R.id.navigation_drawer_ques).findViewById(R.id.listview);
        ((QuestionSliderAdapter) drawer.getAdapter()).clear();
        // Requests are cleared so the assertion below sees only the second tap.
        server.clearRequests();
        click(list(fragment), 0);
        AppRun.waitFor(() -> drawer.getAdapter().getCount() == 5, 10000);
        // With the paper cached and the unit version unchanged, the drawer is refilled without a
        // request.
        assertNull(server.lastRequest("unit-detail"));
        synchronized (server.store()) {
            // Raising the unit's version on the server marks the cached paper as stale once the
            // unit list is reloaded.
            server.store().units.getJSONObject(0).put("version", 2);
        }
        try {
            // This broadcast makes the unit list reload from the server.
            units.sendBroadcast(new Intent("com.alnora.training.notify.view.refresh.unit.list"));
            // the tap reads the row's unit: wait until the refreshed list, with the new version, is in the adapter
            AppRun.waitFor(() -> ((RespUnit.Unit) list(fragment).getAdapter().getItem(0)).needForceRefresh(), 10000);
            // With the new version in the adapter, the tap ignores the cache and requests the
            // paper again.
            click(list(fragment), 0);
            AppRun.waitFor(() -> server.lastRequest("unit-detail") != null, 10000);
        } finally {
            synchronized (server.store()) {
                // The version is put back so later tests see version 1.
                server.store().units.getJSONObject(0).put("version", 1);
            }
        }
    }

    @Test
    public void aStudentsDiagnosisListsOnlyTheTrainings() throws Exception {
        AppRun.server();
        MainActivity main = home();
        // The diagnosis button on the student home lists courses in a page of its own.
        main.findViewById(R.id.study_diagnosed_btn).performClick();
        SimpleBackActivity tutorials = (SimpleBackActivity) AppRun.follow(main);
        Fragment fragment = tutorials.getCurrentFragment();
        // The list loads after the page opens, so the test waits for any rows.
        AppRun.waitFor(() -> !names(fragment).isEmpty(), 10000);
        // Only the two training courses are listed; the reading course is left out.
        assertEquals(List.of("英语听说训练(八年级上)", "英语写作提升"), names(fragment));
    }

    // ---- helpers ----

    /** Logs the student in and waits for both course tabs to list their courses. */
    private static MainActivity home() throws Exception {
        // The student account signs in and the home screen comes back from the login flow.
        MainActivity main = (MainActivity) AppRun.login("student", "123456");
        AppRun.waitFor(() -> {
            // The main looper is advanced a little on each poll so fragments can attach and
            // replies can be shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return tab(main, "trainings") != null && tab(main, "readings") != null
                    && !names(tab(main, "trainings")).isEmpty() && !names(tab(main, "readings")).isEmpty();
        }, 10000);
        return main;
    }

    /** The home screen's own loading/error layout (each tab has one too). */
    private static View homeErrorLayout(MainActivity main) {
        // The error layout is a sibling of the student layout within the same parent view.
        ViewGroup box = (ViewGroup) main.findViewById(R.id.layout_student).getParent();
        for (int i = 0; i < box.getChildCount(); i++) {
            if (box.getChildAt(i).getId() == R.id.error_layout) {
                return box.getChildAt(i);
            }
        }
        // Tests using the retry would be meaningless without it, so its absence fails the test.
        throw new AssertionError("no error layout");
    }

    /**
     * Finds the tab fragment by the catalog name in its arguments.
     */
    private static StudentFragment tab(MainActivity main, String catalog) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof StudentFragment && catalog.equals(f.getArguments().getString("BUNDLE_KEY_CATALOG"))) {
                return (StudentFragment) f;
            }
        }
        // Null while the tab is not attached yet, which home() keeps polling through.
        return null;
    }

    /** Opens the units of course 1 as its list item does and waits for them. */
    private static SimpleBackActivity units(MainActivity main) throws Exception {
        // Course 1 is the first training course, the one its list row would open.
        PageNavigator.openUnit(main, 1L, "英语听说训练(八年级上)");
        SimpleBackActivity units = (SimpleBackActivity) AppRun.follow(main);
        // The units arrive after the page opens, so the test waits for both rows.
        AppRun.waitFor(() -> names(units.getCurrentFragment()).size() == 2, 10000);
        return units;
    }

    /** Opens unit 1's paper and taps the drawer row of a section; returns the question page. */
    private static SimpleBackActivity section(int row) throws Exception {
        MainActivity main = home();
        // History is cleared so the question page opens at question 0 and no resume dialog gets in
        // the way.
        AppContext.setPreference("question_history_url" + AppContext.getInstance().getLoginUid(), "");
        SimpleBackActivity units = units(main);
        // Tapping unit 0 loads its paper into the drawer on the same units page.
        click(list(units.getCurrentFragment()), 0);
        ListView drawer = units.findViewById(R.id.navigation_drawer_ques).findViewById(R.id.listview);
        // Five rows mean the paper, with its two parts and three sections, has loaded.
        AppRun.waitFor(() -> drawer.getAdapter().getCount() == 5, 10000);
        click(drawer, row);
        // The tapped section opens a new question page, which is returned.
        return (SimpleBackActivity) AppRun.follow(units);
    }

    private static EditText codeDialog(StudentFragment readings) throws Exception {
        // Row 0 of the readings tab is the inactive course; its tv_next button starts activation.
        rowView(list(readings), 0).findViewById(R.id.tv_next).performClick();
        AlertDialog ask = dialog();
        // A confirm prompt comes before the code dialog.
        assertTrue(messageOf(ask).startsWith("现在激活教材，使用日期截止至"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The code dialog is shown after the prompt, so the test waits for a newer latest dialog.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != ask, 5000);
        // The returned field is the code input of that newer dialog.
        return dialog().findViewById(R.id.et_activate_no);
    }

    private static void positive() throws Exception {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's work on the main thread finish, such as setting the field error
        // checked after it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long alerts() {
        // ShadowDialog keeps every dialog shown so far, so this count only grows.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count();
    }

    /** Lets the drawer's opening animation run to its end (it moves as the window is drawn). */
    private static void settle(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on zero width or height, so the window must already have been
        // laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Three rounds of 400 ms, each followed by a draw, give the animation time to finish.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            root.draw(canvas);
        }
        // A final idle runs anything the last draw posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        // The cast fails if the latest dialog is not an AlertDialog.
        return (AlertDialog) d;
    }

    private static String messageOf(AlertDialog d) {
        // AlertDialog shows its message in the view with the platform's android.R.id.message id.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs a call of the page's script interface on a thread of its own, as the web view does. */
    private static String fromPage(java.util.concurrent.Callable<String> call) {
        // Holds either the call's result or what it threw, to hand back to the test thread.
        AtomicReference<Object> out = new AtomicReference<>();
        Thread t = new Thread(() -> {
            try {
                out.set(call.call());
            } catch (Throwable e) {
                // A failure is stored instead of being lost on the other thread.
                out.set(e);
            }
        });
        t.start();
        try {
            // Waits at most ten seconds for the call.
            t.join(10000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // A stored failure is rethrown on the test thread so the test fails with its cause.
        if (out.get() instanceof Throwable) {
            throw new AssertionError("page call failed", (Throwable) out.get());
        }
        // The interface calls post UI work, such as title changes, to the main thread; idling runs
        // it before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return (String) out.get();
    }

    /** The page's submit button: the section (flat index s) of the paper the page was given, and the answers. */
    private static void submit(QuestionWebViewListener android, int s, String answers) {
        // The section is read from the paper the page itself would get, so it carries the current
        // submitted flag.
        JSONObject section = sectionOf(android, s);
        fromPage(() -> {
            // The index goes as a string, as the page passes it, together with the section JSON
            // and the answers.
            android.submitQuesAnswer(section.toJSONString(), String.valueOf(s), answers);
            return null;
        });
    }

    /** Section s (flat index) of the paper the page gets from the app. */
    private static JSONObject sectionOf(QuestionWebViewListener android, int s) {
        // The paper is a JSON string inside the training data under bigJson, so it is parsed
        // twice.
        JSONObject paper = JSON.parseObject(JSON.parseObject(fromPage(android::getReqTrainData)).getString("bigJson"));
        List<JSONObject> sections = new ArrayList<>();
        // The sections of every part are joined in order. Part 1 has Sections A and B, so s = 2
        // gives Section C, the first section of part 2.
        for (Object part : paper.getJSONArray("parts")) {
            sections.addAll(((JSONObject) part).getJSONArray("children").toJavaList(JSONObject.class));
        }
        // An index past the last section throws IndexOutOfBoundsException.
        return sections.get(s);
    }

    private static ListView list(Fragment f) {
        return f.getView().findViewById(R.id.listview);
    }

    /**
     * A null convert view makes the adapter build a new row, so the row reflects the adapter's
     * current data.
     */
    private static View rowView(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> rowTexts(StudentFragment f, int position) {
        return AppRun.texts(rowView(list(f), position));
    }

    private static void click(ListView list, int position) {
        // Clicking this way runs the list's item click listener with the row, position and id the
        // adapter reports.
        list.performItemClick(rowView(list, position), position, list.getAdapter().getItemId(position));
    }

    /** The first text (the name) of every row of the fragment's list. */
    private static List<String> names(Fragment f) {
        // Empty while the fragment or its view does not exist yet, so waits can poll before pages
        // attach.
        return f == null || f.getView() == null ? new ArrayList<String>() : names(list(f));
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        // The loop also stops when no adapter is set yet.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = rowView(list, i);
            TextView name = row.findViewById(R.id.tv_name);
            // Rows without a tv_name view fall back to their first text.
            out.add(name != null ? name.getText().toString() : AppRun.texts(row).get(0));
        }
        return out;
    }
}
