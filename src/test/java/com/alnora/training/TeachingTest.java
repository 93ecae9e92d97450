/*
 * Robolectric tests that drive the app from login through AppRun against the StubServer, checking
 * each screen against what the server answered. Loads finish off the test thread, so every check
 * on a list, tab or web page first polls with AppRun.waitFor, up to the given milliseconds.
 * Expected counts and statistics are read back from the recorded responses through rs, so only
 * names and routes are fixed in the test. The second test edits the store the server shares with
 * every test, under its lock, and puts it back in a finally block so that later loads and other
 * tests see it unchanged.
 */
package com.alnora.training;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alnora.training.bean.RespIndex;
import com.alnora.training.bean.SimpleBackPage;
import com.alnora.training.service.interf.DiagnosisWebViewListener;
import com.alnora.training.stub.StubServer;
import com.alnora.training.stub.StubRequest;
import com.alnora.training.ui.PageNavigator;
import com.alnora.training.ui.SimpleBackActivity;
import com.alnora.training.ui.fragment.DiagnosisFragment;
import com.alnora.training.ui.widget.EmptyLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The teacher's home, the tutorial list of the study diagnosis and the statistics pages,
 * run from their start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TeachingTest {

    /** Classes with their students and progress as the server counts them; a class opens its tutorials. */
    @Test
    public void teacherHomeListsClassesAndOpensTheirTutorials() throws Exception {
        StubServer server = AppRun.server();
        Activity main = AppRun.login("teacher", "123456");
        ListView classes = main.findViewById(R.id.listview);
        // The adapter is set only after the class list has loaded, so the null check keeps the
        // count check from failing early.
        AppRun.waitFor(() -> classes.getAdapter() != null && classes.getAdapter().getCount() == 2, 10000);
        // The student count and progress come from the JSON the server returned for the classes
        // call, so the row is checked against whatever the store holds; only the class name is
        // fixed.
        JSONObject first = rs(server, "classes").getJSONArray("classes").getJSONObject(0);
        assertEquals(List.of("初二(1)班", first.getIntValue("studentNum") + "人", "学习进度", first.getIntValue("progress") + "%"),
                AppRun.texts(row(classes, 0)));

        // The click passes a freshly built row with position 0 and id 0, which is enough for the
        // item click listener to open that class.
        classes.performItemClick(row(classes, 0), 0, 0);
        // The activity that main started must be a SimpleBackActivity, otherwise the cast fails
        // the test.
        SimpleBackActivity tutorials = (SimpleBackActivity) AppRun.follow(main);
        ListView list = tutorials.findViewById(R.id.listview);
        AppRun.waitFor(() -> list.getAdapter().getCount() == 2, 10000);
        // The tutorial request must carry the clicked class's id, which is 1 for the first class.
        assertEquals("1", server.lastRequest("tutorials-class").param("classId"));
        assertEquals("初二(1)班", tutorials.getSupportActionBar().getTitle());
        assertEquals(List.of("英语听说训练(八年级上)", "英语阅读理解(八年级)"), names(list));
    }

    /**
     * The diagnosis button lists the tutorials; an unpublished one and an inactive one give their tips,
     * an active one opens its statistics with the tabs of R.array.diagnosis.
     */
    @Test
    public void tutorialListGivesTipsOrOpensStatisticsTabs() throws Exception {
        StubServer server = AppRun.server();
        Activity main = AppRun.login("student", "123456");
        JSONArray active;
        // The lock is the store itself, which the server threads read while answering, so the edit
        // is never seen half done.
        synchronized (server.store()) {
            active = server.store().userByLogin("student").getJSONArray("activeTutorials");
            // The Object cast selects remove(Object), so the value 1 is removed; without it
            // remove(int) would drop whatever sits at index 1.
            active.remove((Object) 1); // inactive for the first load only
        }
        SimpleBackActivity tutorials;
        // If the first load times out, the finally block still puts tutorial 1 back, so the store
        // is never left changed.
        try {
            main.findViewById(R.id.study_diagnosed_btn).performClick();
            tutorials = (SimpleBackActivity) AppRun.follow(main);
            ListView first = tutorials.findViewById(R.id.listview);
            // Waiting for this first load fixes the list as loaded while tutorial 1 was inactive,
            // before the store is restored.
            AppRun.waitFor(() -> first.getAdapter().getCount() == 2, 10000);
        } finally {
            synchronized (server.store()) {
                // From here on the server reports tutorial 1 as active again, which the later
                // refresh relies on to open the statistics.
                active.add(1);
            }
        }
        ListView list = tutorials.findViewById(R.id.listview);
        assertEquals(List.of("英语听说训练(八年级上)", "英语写作提升"), names(list));
        // Row 1 is the unpublished tutorial and gives its coming-soon tip; row 0, still inactive
        // in the loaded list, gives the activation tip next.
        list.performItemClick(row(list, 1), 1, 1);
        assertTrue(dialogTexts().contains("即将上线,敬请期待"));
        list.performItemClick(row(list, 0), 0, 0);
        assertTrue(dialogTexts().contains("请先激活教材"));
        // Neither tip may start an activity.
        assertEquals(null, shadowOf(tutorials).getNextStartedActivity());

        // the pulled list has the tutorial active: it opens its statistics pages
        ((SwipeRefreshLayout.OnRefreshListener) tutorials.getCurrentFragment()).onRefresh();
        // The current fragment must implement OnRefreshListener; the wait ends once row 0 reports
        // getIsActive 1, which proves the reload saw the restored store.
        AppRun.waitFor(() -> ((RespIndex.Tutorial) list.getAdapter().getItem(0)).getIsActive() == 1, 10000);
        list.performItemClick(row(list, 0), 0, 0);
        SimpleBackActivity statistics = (SimpleBackActivity) AppRun.follow(tutorials);
        // The page extra tells SimpleBackActivity which page to host, here the statistics pager.
        assertEquals(SimpleBackPage.TUTORIAL_STATISTICS.getValue(),
                statistics.getIntent().getIntExtra(SimpleBackActivity.BUNDLE_KEY_PAGE, 0));
        assertEquals("英语听说训练(八年级上)", statistics.getSupportActionBar().getTitle());
        // The tabs exist only once the pager has built them, so the wait looks for the detail
        // tab's text anywhere in the window.
        AppRun.waitFor(() -> AppRun.viewWithText(statistics.getWindow().getDecorView(), "详情") != null, 5000);
        assertTrue(AppRun.texts(statistics.findViewById(R.id.notification_smartTab)).containsAll(List.of("总览", "详情")));
    }

    /**
     * Each statistics page asks its statistics call and loads its index.html route, whose
     * {@code android} getters give the data; goStudy opens the unit list. Student 总览 and teacher 详情.
     */
    @Test
    public void statisticsPagesLoadTheSummaryRouteWithTheData() throws Exception {
        StubServer server = AppRun.server();
        Activity main = AppRun.login("student", "123456");
        // Clearing the log means each lastRequest below can only match a call this screen made.
        server.clearRequests();
        // With a null class id the student pages open; the teacher run below passes class id 1 and
        // gets the teacher routes.
        PageNavigator.openTutorialOfSource(main, 1L, null, "英语听说训练(八年级上)");
        SimpleBackActivity student = (SimpleBackActivity) AppRun.follow(main);
        DiagnosisFragment overview = page(student, 0);
        WebView web = overview.getView().findViewById(R.id.webview);
        AppRun.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 10000);
        assertEquals("file:///android_asset/index.html#!/student/summary", shadowOf(web).getLastLoadedUrl());
        StubRequest call = server.lastRequest("statistics/personal");
        // The personal statistics call must be a GET carrying tutorialId 1.
        assertEquals(List.of("GET", "1"), List.of(call.method, call.param("tutorialId")));
        // The fragment registers its DiagnosisWebViewListener under the JavaScript name android;
        // the test calls its getters as the page script would.
        DiagnosisWebViewListener android = (DiagnosisWebViewListener) shadowOf(web).getJavascriptInterface("android");
        JSONObject data = JSON.parseObject(android.getStudentSummaryData()).getJSONObject("rs");
        assertEquals("英语听说训练(八年级上)", data.getString("tutorialName"));
        // The rs object handed to the page must equal the server's rs for this call exactly,
        // tutorialName included.
        assertEquals(rs(server, "statistics/personal"), data);
        android.goStudy();
        Intent units = shadowOf(student).getNextStartedActivity();
        assertEquals(SimpleBackPage.UNIT.getValue(), units.getIntExtra(SimpleBackActivity.BUNDLE_KEY_PAGE, 0));
        // The unit list receives the tutorial id, 1, as the long id in its argument bundle.
        assertEquals(1L, units.getBundleExtra(SimpleBackActivity.BUNDLE_KEY_ARGS).getLong("id"));

        Activity home = AppRun.login("teacher", "123456");
        PageNavigator.openTutorialOfSource(home, 1L, 1L, "初二(1)班-英语听说训练(八年级上)");
        SimpleBackActivity teacher = (SimpleBackActivity) AppRun.follow(home);
        DiagnosisFragment detail = page(teacher, 1);
        WebView detailWeb = detail.getView().findViewById(R.id.webview);
        AppRun.waitFor(() -> shadowOf(detailWeb).getLastLoadedUrl() != null, 10000);
        assertEquals("file:///android_asset/index.html#!/teacher/summary/detail", shadowOf(detailWeb).getLastLoadedUrl());
        call = server.lastRequest("statistics/cls-detail");
        // The class detail call must carry both the tutorial id and the class id, each 1 here.
        assertEquals(List.of("1", "1"), List.of(call.param("tutorialId"), call.param("clsId")));
        android = (DiagnosisWebViewListener) shadowOf(detailWeb).getJavascriptInterface("android");
        data = JSON.parseObject(android.getTeacherSummaryDetailData()).getJSONObject("rs");
        assertEquals("初二(1)班", data.getString("className"));
        assertEquals(2, data.getJSONArray("units").size());

        // opened without its arguments the screen still shows; a failed statistics call shows the error
        server.answerNext("statistics/cls", 500, "");
        // The intent has only the page extra and no argument bundle, so the statistics page must
        // cope without tutorial or class ids.
        SimpleBackActivity bare = AppRun.start(SimpleBackActivity.class, new Intent(home, SimpleBackActivity.class)
                .putExtra(SimpleBackActivity.BUNDLE_KEY_PAGE, SimpleBackPage.TUTORIAL_STATISTICS.getValue()));
        EmptyLayout failed = page(bare, 0).getView().findViewById(R.id.error_layout);
        // Error state 1 is the failure state, the same value the list page reaches when its first
        // page fails.
        AppRun.waitFor(() -> failed.getErrorState() == 1, 10000);
    }

    private static JSONObject rs(StubServer server, String path) {
        // The body recorded for the last request to the path is parsed again and its rs object is
        // returned, so assertions compare with exactly what the app received.
        return JSON.parseObject(server.lastRequest(path).response).getJSONObject("rs");
    }

    private static View row(ListView list, int position) {
        // Building the row with no convertView works whether or not the list has laid that row
        // out.
        return list.getAdapter().getView(position, null, list);
    }

    /** The first text of each row. */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(AppRun.texts(row(list, i)).get(0));
        }
        return out;
    }

    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as no dialog, so an earlier tip cannot satisfy a later check.
        return dialog == null || !dialog.isShowing() ? new ArrayList<>() : AppRun.texts(dialog.getWindow().getDecorView());
    }

    /** The statistics page of the tab, once the pager has made it. */
    private static DiagnosisFragment page(SimpleBackActivity host, int tab) throws Exception {
        Fragment pager = host.getCurrentFragment();
        // The pager adds its child pages on its own schedule; the wait needs exactly two of them.
        AppRun.waitFor(() -> pager.getChildFragmentManager().getFragments().size() == 2, 5000);
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            String title = f.getArguments().getString("title");
            // Pages are matched by their title argument against R.array.diagnosis, not by their
            // position in getFragments.
            if (title.equals(host.getResources().getStringArray(R.array.diagnosis)[tab])) {
                return (DiagnosisFragment) f;
            }
        }
        throw new AssertionError("no page " + tab);
    }
}
