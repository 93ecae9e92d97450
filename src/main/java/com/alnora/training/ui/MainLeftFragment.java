/*
 * Drives the slide-out profile and menu panel of the main screen: it shows the logged-in user's
 * name, school, code and avatar, turns menu taps into page navigation or a logout flow, and ties
 * itself to a host DrawerLayout and action bar. The host activity must implement
 * NavigationDrawerCallbacks. It must also call setUpDrawer once the views exist, because
 * drawerLayout, drawerView and drawerToggle stay null until then. A broadcast receiver registered
 * in onCreate and removed in onDestroy refreshes the avatar or reveals the new-message dot while
 * the fragment lives. Every tap, whatever its target, closes the drawer 300 ms later.
 */
package com.alnora.training.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.norvivel.core.bean.User;
import com.norvivel.core.services.http.JsonResponseHandler;
import com.norvivel.core.utils.DialogUtils;
import com.alnora.training.AppContext;
import com.alnora.training.R;
import com.alnora.training.ServerConfig;
import com.alnora.training.bean.Result;
import com.alnora.training.bean.SimpleBackPage;
import com.alnora.training.service.ApiService;
import com.alnora.training.ui.base.BaseFragment;
import com.alnora.training.ui.widget.AvatarView;

public class MainLeftFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    /**
     * Remember the position of the selected item.
     */
    private static final String selectedPositionKey = "selected_navigation_drawer_position";

    @Bind(R.id.menu_item_setting)
    View mMenu_item_setting;
    @Bind(R.id.menu_item_message)
    View mMenu_item_message;
    @Bind(R.id.menu_item_qa)
    View mMenu_item_qa;
    @Bind(R.id.menu_item_about)
    View mMenu_item_about;
    @Bind(R.id.menu_item_logout)
    View mMenu_item_logout;
    @Bind(R.id.menu_item_feedback)
    View mMenu_item_feedback;

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;
    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View drawerView;
    /**
     * Defaults to 0. onSaveInstanceState stores it under selectedPositionKey, onCreate restores
     * it, and notifyPositionChanged passes it to the host.
     */
    private int selectedPosition = 0;

    @Bind(R.id.tv_name)
    TextView tvName;
    @Bind(R.id.tv_school)
    TextView tvSchool;
    @Bind(R.id.tv_sno)
    TextView tvSno;
    @Bind(R.id.iv_avatar)
    AvatarView ivAvater;

    @Bind(R.id.notify_dot)
    ImageView dot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(selectedPositionKey);
        }
        // onAttach runs before onCreate, so callbacks is already set and the host hears the
        // current position. drawerLayout is still null here, so no drawer is closed.
        notifyPositionChanged(selectedPosition);

        //  add receiver to refresh the avatar and the new message dot
        IntentFilter filter = new IntentFilter("com.alnora.training.notify.view.refresh.avater");
        filter.addAction("com.alnora.training.notify.view.show.reddot");
        // Paired with unregisterReceiver in onDestroy; both actions added to the filter are
        // handled by receiver below.
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets this fragment take part in the options menu, so onOptionsItemSelected can forward
        // the home button to drawerToggle.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_left_slider, container, false);
        // The root also reports clicks here; with no matching id it falls to default and only
        // triggers the delayed drawer close.
        rootView.setOnClickListener(this);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_item_logout:
                // The confirm dialog appears 300 ms after the tap, posted on a Handler for the
                // current thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showHtmlConfirmDialog(getActivity(), "确定退出此账号?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The logout request is only sent here. The code below clears
                                // local login data, opens the login page and finishes the activity
                                // right away, without waiting for the response.
                                ApiService.logout(new JsonResponseHandler<Result>(Result.class) {
                                    @Override
                                    public void onSuccessObject(int statusCode, Result responseBean) {
                                        handleResult(statusCode, responseBean);
                                    }

                                    public void handleResult(int statusCode, Result result) {
                                        super.onSuccessObject(statusCode, result);
                                        if (result.OK()) {

                                        }
                                    }
                                });

                                AppContext.getInstance().cleanLoginInfo();
                                AppContext.showToast(R.string.tip_logout_success);
                                PageNavigator.openLogin(getActivity());
                                getActivity().finish();
                            }
                        }).show();
                    }
                }, 300);
                break;
            case R.id.menu_item_setting:
                PageNavigator.openMyInfo(getActivity());
                break;
            case R.id.menu_item_message:
                // Teachers and students get different notification pages. Either way the red dot
                // is hidden, because the messages are being opened.
                if (isTeacher) {
                    PageNavigator.openNotificationViewPage(getActivity());
                } else {
                    PageNavigator.openNotification(getActivity());
                }
                dot.setVisibility(View.GONE);
                break;
            case R.id.menu_item_qa:
                PageNavigator.openPage(getActivity(), ServerConfig.webHost + "/ssl-api/static/faq.html");
                break;
            case R.id.menu_item_about:
                PageNavigator.openPage(getActivity(), ServerConfig.webHost + "/ssl-api/static/aboutus.html");
                break;
            case R.id.menu_item_feedback:
                PageNavigator.openSimplePage(getActivity(), SimpleBackPage.FEED_BACK);
                break;
            default:
                break;
        }
        // Runs for every click, including logout, so the drawer slides shut after the chosen page
        // or dialog has been started. drawerLayout must have been set by setUpDrawer before any
        // click arrives.
        drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawerLayout.closeDrawers();
            }
        }, 300);
    }

    @Override
    public void initViews(View v) {
        // Reads the current user from AppContext, so a user must be logged in when the views are
        // initialised.
        User user = AppContext.getInstance().getLoginUser();
        tvName.setText(user.getRealName());
        tvSchool.setText("学校：" + user.getSchoolName());
        // The label before the user code depends on isTeacher: one prefix for staff numbers,
        // another for student numbers.
        tvSno.setText((isTeacher ? "工号：" : "学号：") + user.getUserCode());
        ivAvater.setAvatarUrl(user.getAvatar());

        // All six rows share onClick, which tells them apart by view id.
        mMenu_item_message.setOnClickListener(this);
        mMenu_item_setting.setOnClickListener(this);
        mMenu_item_qa.setOnClickListener(this);
        mMenu_item_about.setOnClickListener(this);
        mMenu_item_feedback.setOnClickListener(this);
        mMenu_item_logout.setOnClickListener(this);
    }

    @Override
    public void initData() {

    }

    public boolean isDrawerOpen() {
        // Returns false until setUpDrawer has supplied drawerLayout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUpDrawer(int fragmentId, DrawerLayout drawerLayout) {
        // The drawer view is looked up in the activity, not in this fragment's own layout, so
        // fragmentId must be the id the fragment is placed under.
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.END);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // A null toolbar argument makes the toggle use the activity's action bar. Opening or
        // closing the drawer invalidates the options menu so it is rebuilt for the new state.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, null,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActivity().invalidateOptionsMenu();
            }
        };
        // syncState is posted so it runs after the drawer layout has restored its open or closed
        // state, keeping the indicator in step.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(drawerView);
    }

    /**
     * Records the position, closes the drawer if one is set up, and tells the host; each step is
     * skipped while its target is still null.
     */
    private void notifyPositionChanged(int itemPosition) {
        selectedPosition = itemPosition;
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(itemPosition);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            // Fails fast at attach time if the host activity does not implement the callbacks
            // interface.
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer calls into a detached activity.
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(selectedPositionKey, selectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Needs drawerToggle, so setUpDrawer must have run before a configuration change reaches
        // this fragment.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer; any other item goes to
        // the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    private ActionBar getSupportActionBar() {
        // Assumes the host is an AppCompatActivity; any other activity causes a ClassCastException
        // here.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // The avatar action re-reads the login user and reloads its avatar. The red-dot action
            // only shows the dot, which a tap on the message row hides again.
            if (intentAction.equals("com.alnora.training.notify.view.refresh.avater")) {
                User user = AppContext.getInstance().getLoginUser();
                ivAvater.setAvatarUrl(user.getAvatar());
            } else if (intentAction.equals("com.alnora.training.notify.view.show.reddot")) {
                dot.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate, so the activity stops delivering
        // broadcasts to this fragment.
        getActivity().unregisterReceiver(receiver);
    }
}
