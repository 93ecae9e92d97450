/*
 * Drives the school-binding page and the school selector under Robolectric against the stub
 * server, and checks the comparator that orders the selector's list. openSelector taps the school
 * row, keeps the for-result request the binding page makes, starts the selector with that
 * request's intent and waits until its list holds all four stub schools. pick then clicks a row by
 * its name, and the first test hands the selector's result back to the binding page itself through
 * receiveResult. The first test changes the shared stub store when it binds newbie, so its finally
 * block puts that user back unbound, and a later login as newbie again reaches the binding page.
 */
package com.alnora.training;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alnora.training.bean.SimpleBackPage;
import com.alnora.training.stub.StubServer;
import com.alnora.training.ui.LoginActivity;
import com.alnora.training.ui.MainActivity;
import com.alnora.training.ui.SimpleBackActivity;
import com.alnora.training.ui.fragment.SchoolBindFragment;
import com.alnora.training.ui.widget.sortListView.PinyinComparator;
import com.alnora.training.ui.widget.sortListView.SortModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Binding a school and picking one, and the pinyin order of the school list. */
@RunWith(RobolectricTestRunner.class)
public class SchoolBindingTest {

    /**
     * The four school names the stub returns, in the order the list must show them; openSelector
     * also takes their count as the sign that the list has loaded.
     */
    private static final String[] SORTED = {"北京市第一中学", "广州市育才中学", "杭州市西湖小学", "上海市实验学校"};

    /**
     * Runs queued main-looper tasks after the click, so toasts and posted UI work are in place
     * before the next assertion.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the school row of the binding page and opens the selector it asks for. */
    private static Activity openSelector(Activity bind, ShadowActivity.IntentForResult[] request) throws Exception {
        click(bind, R.id.tv_school);
        // The one-element array hands the request back to the caller, which needs its intent to
        // deliver the selector's result and its request code to check.
        request[0] = shadowOf(bind).getNextStartedActivityForResult();
        Activity selector = AppRun.start(SimpleBackActivity.class, request[0].intent);
        ListView list = selector.findViewById(R.id.sortlistview);
        // The list fills only after the school request answers, so its count is polled for up to
        // 10000 ms rather than read once.
        AppRun.waitFor(() -> list.getAdapter().getCount() == SORTED.length, 10000);
        return selector;
    }

    /**
     * Reads the adapter's items rather than the visible rows, so the result holds every row and
     * follows the current filter.
     */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((SortModel) list.getAdapter().getItem(i)).getName());
        }
        return out;
    }

    private static void pick(Activity selector, String name) {
        ListView list = selector.findViewById(R.id.sortlistview);
        // The adapter position also serves as the child index and the row id, which matches only
        // while the rows are laid out from the top of the list; the name must be in the list.
        int position = names(list).indexOf(name);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void bindSchoolAfterLoginAsNewbie() throws Exception {
        StubServer server = AppRun.server();
        // Starts with no saved login, so the login below decides the first screen from the
        // server's answer.
        AppContext.getInstance().cleanLoginInfo();
        try {
            // the menu (back arrow) leaves to the login page
            Activity leave = AppRun.login("newbie", "123456");
            shadowOf(leave).clickMenuItem(android.R.id.home);
            assertTrue(leave.isFinishing());
            assertFalse(AppContext.getInstance().isLogin());
            assertEquals(LoginActivity.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

            // Logging in again as the user with no school lands on SimpleBackActivity showing the
            // binding fragment.
            SimpleBackActivity bind = (SimpleBackActivity) AppRun.login("newbie", "123456");
            assertTrue(bind.getCurrentFragment() instanceof SchoolBindFragment);
            // With nothing chosen, submit stops at the first check, the school.
            click(bind, R.id.btn_submit);
            assertEquals("请选择学校！", ShadowToast.getTextOfLatestToast());

            ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
            Activity selector = openSelector(bind, request);
            pick(selector, "上海市实验学校");
            // Robolectric does not pass results between activities, so the selector's result code
            // and intent go to the binding page by hand, matched by the original request intent.
            shadowOf(bind).receiveResult(request[0].intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
            assertEquals("上海市实验学校", ((TextView) bind.findViewById(R.id.tv_school)).getText().toString());

            // Each submit reports only the first empty field, in the order school, user code,
            // name, so the fields are filled one at a time to see each message.
            click(bind, R.id.btn_submit);
            assertEquals("请输入学号/工号！", ShadowToast.getTextOfLatestToast());
            ((EditText) bind.findViewById(R.id.et_userCode)).setText("S2024");
            click(bind, R.id.btn_submit);
            assertEquals("请输入姓名！", ShadowToast.getTextOfLatestToast());
            ((EditText) bind.findViewById(R.id.et_realName)).setText("林小新");
            click(bind, R.id.btn_submit);
            // The activity finishes only after the bind request answers, so this waits for up to
            // ten seconds.
            AppRun.waitFor(bind::isFinishing, 10000);

            // In the stub data 上海市实验学校 has id 2; both the request and the saved user carry it.
            assertEquals("2", server.lastRequest("bind-sso").param("schoolId"));
            assertEquals("S2024", server.lastRequest("bind-sso").param("userCode"));
            assertEquals("林小新", server.lastRequest("bind-sso").param("realName"));
            assertEquals(Integer.valueOf(2), AppContext.getInstance().getLoginUser().getSchoolId());
            assertEquals("林小新", AppContext.getInstance().getLoginUser().getRealName());
            assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
            assertEquals(MainActivity.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // The store is also used by the stub server while it answers requests, so it is locked
            // while newbie goes back to no school, an empty user code and an empty name.
            synchronized (server.store()) {
                JSONObject newbie = server.store().userByLogin("newbie");
                newbie.put("schoolId", null);
                newbie.put("userCode", "");
                newbie.put("realName", "");
            }
        }
    }

    @Test
    public void pickSchoolSortedWithSideBarFilterAndRefresh() throws Exception {
        StubServer server = AppRun.server();
        // Opens the binding page directly through its page value, with no login first.
        Activity bind = AppRun.start(SimpleBackActivity.class,
                new Intent().putExtra(SimpleBackActivity.BUNDLE_KEY_PAGE, SimpleBackPage.BIND_SCHOOL.getValue()));
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Activity selector = openSelector(bind, request);
        // The binding page asks the selector with request code 1.
        assertEquals(1, request[0].requestCode);
        ListView list = selector.findViewById(R.id.sortlistview);
        assertEquals(Arrays.asList(SORTED), names(list));
        List<String> shown = AppRun.texts(list);
        // The laid-out texts include the section letters B, G and H of the first three schools;
        // the list of texts is the failure message.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("B", "G", "H")));

        // side bar: touching "S" shows the letter and jumps to the first "S" school
        View sideBar = selector.findViewById(R.id.sortlistview_sidrbar);
        TextView letter = selector.findViewById(R.id.sortlistview_dialog);
        // Aims at the middle of the 19th of 27 equal slots between the bar's top and bottom
        // padding, the slot the bar shows as S; for example, 270 px of content gives 10 px a slot
        // and y = padding + 185.
        float y = sideBar.getPaddingTop() + (sideBar.getHeight() - sideBar.getPaddingTop() - sideBar.getPaddingBottom()) * 18.5f / 27;
        long now = SystemClock.uptimeMillis();
        sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        assertEquals("S", letter.getText().toString());
        assertEquals(View.VISIBLE, letter.getVisibility());
        // The jump to the S section is posted, so the selection is read only after the looper
        // runs; position 3 holds 上海市实验学校, the only S school.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getSelectedItemPosition());
        sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
        // Lifting the finger hides the letter again, as INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, letter.getVisibility());

        // filter by name or by the start of the pinyin
        EditText filter = selector.findViewById(R.id.sortlistview_filter_edit);
        // Setting the text filters the adapter at once: a name fragment keeps the matching name,
        // and "shang" matches by the start of the pinyin.
        filter.setText("杭州");
        assertEquals(Collections.singletonList("杭州市西湖小学"), names(list));
        filter.setText("shang");
        assertEquals(Collections.singletonList("上海市实验学校"), names(list));
        // An empty filter gives back the whole sorted list.
        filter.setText("");
        assertEquals(Arrays.asList(SORTED), names(list));

        // refresh asks the server again, whatever is cached
        server.clearRequests();
        shadowOf(selector).clickMenuItem(R.id.refresh);
        // The refresh has to reach the server even though the list was already loaded; the looper
        // is then idled so the new answer reaches the list.
        AppRun.waitFor(() -> server.lastRequest("v1/schools") != null, 10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(SORTED), names(list));

        // Choosing a row finishes the selector with RESULT_OK, the school name and its id, which
        // is 3 for 广州市育才中学 in the stub data.
        pick(selector, "广州市育才中学");
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        assertEquals("广州市育才中学", shadowOf(selector).getResultIntent().getStringExtra("schoolName"));
        // The default 0 means a result without an id fails this check.
        assertEquals(3, shadowOf(selector).getResultIntent().getIntExtra("schoolId", 0));
    }

    @Test
    public void pinyinComparatorPutsAtFirstHashLastThenLettersThenPinyin() {
        List<SortModel> models = new ArrayList<>();
        // The pairs show each rule of the comparator: @ sorts first, # last, letters in
        // alphabetical order, and equal letters by the pinyin of the name, so 白云 (bai) comes
        // before 北京 (bei).
        for (String[] m : new String[][]{{"#", "1号学校"}, {"B", "北京"}, {"A", "安庆"}, {"@", "热门"}, {"B", "白云"}, {"Z", "郑州"}}) {
            SortModel model = new SortModel();
            model.setSortLetters(m[0]);
            model.setName(m[1]);
            models.add(model);
        }
        Collections.sort(models, new PinyinComparator());
        List<String> order = new ArrayList<>();
        for (SortModel m : models) {
            order.add(m.getName());
        }
        assertEquals(Arrays.asList("热门", "安庆", "白云", "北京", "郑州", "1号学校"), order);
    }
}
