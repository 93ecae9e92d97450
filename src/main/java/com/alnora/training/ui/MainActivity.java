/*
 * Home screen that shows either a teacher fragment or a tabbed student pager, depending on the
 * logged-in role. onCreate reads the role and user id and binds the views. onPrepare then sets up
 * the drawer and the back-press helper, shows the layout for the role and schedules a version
 * check. Student tabs come from a cache entry kept per user or, on a miss or a forced reload, from
 * the tutorials request; a successful result is cached for ServerConfig.oneDay. setupTabs turns
 * the tab map into one StudentFragment page per entry, and the error layout doubles as the retry
 * button.
 */
package com.alnora.training.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentStatePagerItemAdapter;
import com.norvivel.core.CoreManager;
import com.norvivel.core.bean.User;
import com.norvivel.core.services.cache.CacheManager;
import com.norvivel.core.services.http.JsonResponseHandler;
import com.norvivel.core.utils.Maps;
import com.norvivel.core.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;
import com.alnora.training.AppContext;
import com.alnora.training.R;
import com.alnora.training.ServerConfig;
import com.alnora.training.bean.RespIndex;
import com.alnora.training.service.ApiService;
import com.alnora.training.service.VersionUpdater;
import com.alnora.training.service.interf.LifecycleListener;
import com.alnora.training.ui.fragment.StudentFragment;
import com.alnora.training.ui.fragment.TeacherFragment;
import com.alnora.training.ui.widget.EmptyLayout;
import com.alnora.training.utils.AppUtils;
import com.alnora.training.utils.SessionUtils;

import java.util.Map;

@SuppressLint("InflateParams")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainActivity extends AppCompatActivity implements View.OnClickListener, LifecycleListener,
        MainLeftFragment.NavigationDrawerCallbacks {
    /**
     * Combined with the user id, for example "42" gives the key "alnora_student_tabs_42", so each
     * user has their own cached tabs.
     */
    private static final String TABS_CACHE_PREFIX = "alnora_student_tabs";
    @Bind(R.id.training_smartTab)
    SmartTabLayout viewPagerTab;
    @Bind(R.id.pager)
    ViewPager mViewPager;
    @Bind(R.id.error_layout)
    EmptyLayout mErrorLayout;
    @Bind(R.id.description)
    TextView description;
    @Bind(R.id.layout_teacher)
    LinearLayout layoutTeacher;
    @Bind(R.id.layout_student)
    RelativeLayout layoutStudent;
    @Bind(R.id.study_diagnosed_btn)
    Button diagnosedBtn;
    protected FragmentStatePagerItemAdapter pagerAdapter;
    protected ActionBar actionBar;
    /**
     * Maps a catalog key to its tab title; starts empty and is replaced as a whole by cached or
     * fetched data.
     */
    private Map<String, String> tabs = Maps.newMap();
    private BackPressExitHelper helper;
    private RespIndex indexResponse;
    private VersionUpdater versionUpdater;
    private String userId;
    /**
     * Read once in onCreate, so a change of role only shows after the activity is created again.
     */
    private boolean isTeacher = false;
    private MainLeftFragment drawerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.init(this);
        this.setContentView(R.layout.activity_main);
        CoreManager.getInstance().addActivity(this);

        this.actionBar = getSupportActionBar();
        // isTeacher and userId must be set before onPrepare runs, because the layout choice and
        // the tab cache key depend on them.
        isTeacher = AppContext.getInstance().isTeacher();
        userId = AppContext.getInstance().getLoginUid();
        versionUpdater = new VersionUpdater(this, false);
        // Views must be bound before onPrepare, which changes their visibility and text.
        ButterKnife.bind(this);
        this.onPrepare();
        this.onRelease();
    }

    @Override
    public void onPrepare() {
        helper = new BackPressExitHelper(this);
        // The drawer fragment comes from the layout set above, so setContentView must run before
        // this.
        drawerFragment = (MainLeftFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerFragment.setUpDrawer(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        // A logged-in user is required here, because its school name is read directly below.
        User user = AppContext.getInstance().getLoginUser();
        if (isTeacher) {
            this.diagnosedBtn.setVisibility(View.GONE);
            this.layoutStudent.setVisibility(View.GONE);
            this.layoutTeacher.setVisibility(View.VISIBLE);
            this.description.setText(user.getSchoolName());
            this.showTeacherFragment();
        } else {
            this.diagnosedBtn.setVisibility(View.VISIBLE);
            this.layoutStudent.setVisibility(View.VISIBLE);
            this.layoutTeacher.setVisibility(View.GONE);
            // Example: school "North" with grade "3" shows "North-3"; with an empty grade it shows
            // "North".
            this.description.setText(user.getSchoolName() + (StringUtils.isNotEmpty(user.getGrade()) ? "-" + user.getGrade() : ""));
            this.loadIndex(false);
        }
        this.checkVersionDelayed();
    }

    /**
     * Replaces the contents of the container with a new TeacherFragment, which each retry tap also
     * does. commitAllowingStateLoss lets the commit go through even after the activity's state has
     * been saved. Exceptions are only printed.
     */
    public void showTeacherFragment() {
        try {
            TeacherFragment fragment = new TeacherFragment();
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment, "FLAG_TAG");
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getTabCacheKey() {
        return TABS_CACHE_PREFIX + "_" + userId;
    }

    /**
     * The cache is always read first. With forceReload the cached copy is ignored and a fresh
     * request is made, and a successful result overwrites the entry.
     */
    public void loadIndex(boolean forceReload) {
        final CacheManager cacheManager = CacheManager.get(this);
        indexResponse = (RespIndex) cacheManager.getAsObject(this.getTabCacheKey());
        if (indexResponse != null && !forceReload) {
            this.tabs = indexResponse.getRs().getTabs();
            this.setupTabs();
        } else {
            // The loading state stays up until the response or the error handler replaces it.
            mErrorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
            ApiService.fetchTutorials(null, new JsonResponseHandler<RespIndex>(RespIndex.class) {
                @Override
                public void onSuccessObject(int statusCode, RespIndex response) {
                    handleIndexResponse(statusCode, response);
                }

                public void handleIndexResponse(int statusCode, RespIndex response) {
                    super.onSuccessObject(statusCode, response);
                    // Code 0 builds the tabs and caches the response. Code 10001 also calls
                    // SessionUtils.handleInvalidSession before showing the error state. Any other
                    // code shows only the error state.
                    if (response.getCode() == 0) {
                        tabs = response.getRs().getTabs();
                        setupTabs();
                        // The response is cached only after the tabs are built, and only on
                        // success, so error replies never reach the cache.
                        cacheManager.put(getTabCacheKey(), response, ServerConfig.oneDay);

                    } else if (response.getCode() == 10001) {
                        SessionUtils.handleInvalidSession();
                        mErrorLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
                    } else {
                        mErrorLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
                    }
                }

                @Override
                public void onError(String message) {
                    super.onError(message);
                    mErrorLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        }
    }

    /**
     * Rebuilds the adapter from scratch on every call. Tab order follows the map's iteration
     * order, and each page receives its catalog key under "BUNDLE_KEY_CATALOG".
     */
    private void setupTabs() {
        FragmentPagerItems pages = FragmentPagerItems.with(this).create();
        for (String key : tabs.keySet()) {
            Bundle args = new Bundle();
            args.putString("BUNDLE_KEY_CATALOG", key);
            pages.add(FragmentPagerItem.of(tabs.get(key), StudentFragment.class, args));
        }
        pagerAdapter = new FragmentStatePagerItemAdapter(getSupportFragmentManager(), pages);
        mViewPager.setAdapter(pagerAdapter);
        viewPagerTab.setViewPager(mViewPager);

        // An empty map shows the no-data state; tapping it goes through onClick and forces a
        // reload.
        if (tabs.isEmpty()) {
            mErrorLayout.setErrorType(EmptyLayout.NODATA);
        } else {
            mErrorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
        }
    }

    /**
     * Runs only when AppUtils.shouldCheckVersion allows it. The check starts 1200 ms later on the
     * thread that created the Handler.
     */
    private void checkVersionDelayed() {
        if (AppUtils.shouldCheckVersion()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    versionUpdater.checkVersion();
                }
            }, 1200L);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRelease() {
    }

    @OnClick({R.id.study_diagnosed_btn, R.id.error_layout})
    @Override
    public void onClick(View v) {
        // The retry tap rebuilds the teacher fragment for teachers, and for students reloads the
        // tabs while ignoring the cache.
        switch (v.getId()) {
            case R.id.study_diagnosed_btn:
                PageNavigator.openTutorial(this, null, null);
                break;
            case R.id.error_layout:
                if (isTeacher)
                    this.showTeacherFragment();
                else this.loadIndex(true);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to BackPressExitHelper only while "KEY_DOUBLE_CLICK_EXIT" is on, which
        // is the default; otherwise the normal handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && AppContext.getBooleanProperty("KEY_DOUBLE_CLICK_EXIT", true)) {
            return helper.handleBackKey(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    // Instance state is not saved.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opens the analytics page session that onPause closes.
        MobclickAgent.onPageStart("首页");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("首页");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {

    }

    /**
     * An empty title falls back to the app name, so the bar never shows a blank title.
     */
    public void setTitle(String title) {
        actionBar.setTitle(StringUtils.isEmpty(title) ? getString(R.string.app_name) : title);
    }
}
