/*
 * Hosts a single fragment chosen from SimpleBackPage, so many simple pages can share one activity.
 * preInit resolves the page from the intent before the action bar needs its title, onPrepare
 * builds the container, and onRelease creates the fragment unless one was restored. The fragment
 * is found again through a fixed tag by getCurrentFragment, which the back handling and result
 * forwarding both use: back presses go to the fragment first, and activity results go to it and,
 * recursively, to its child fragments.
 */
package com.alnora.training.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alnora.training.R;
import com.alnora.training.bean.SimpleBackPage;
import com.alnora.training.ui.base.BaseActivity;
import com.alnora.training.ui.base.BaseFragment;

import java.io.Serializable;
import java.util.List;

/**
 * 简单内容承载界面<br>
 * Shows the fragment of one SimpleBackPage, named by the intent extra BUNDLE_KEY_PAGE. The page
 * arguments come as the Bundle extra BUNDLE_KEY_ARGS: they are given to the fragment as its
 * arguments, and the extra stays on the intent for fragments that read it from there.
 */
public class SimpleBackActivity extends BaseActivity {

    /**
     * Intent extra keys shared with the callers that start this activity.
     */
    public static final String BUNDLE_KEY_PAGE = "BUNDLE_KEY_PAGE";
    public static final String BUNDLE_KEY_ARGS = "BUNDLE_KEY_ARGS";
    /**
     * The one tag under which the page fragment is added and looked up.
     */
    private static final String TAG = "FLAG_TAG";

    /**
     * Set in preInit and never null afterwards, because preInit throws otherwise.
     */
    private SimpleBackPage page;

    /**
     * Runs before the action bar is set up, so getDefaultTitleRes already knows the page. The
     * extra may hold the page itself or its int value.
     */
    @Override
    protected void preInit() {
        Serializable extra = getIntent().getSerializableExtra(BUNDLE_KEY_PAGE);
        // An int extra comes back boxed rather than as a SimpleBackPage, so it falls to the lookup
        // by value; a missing extra defaults to 0.
        if (extra instanceof SimpleBackPage) {
            page = (SimpleBackPage) extra;
        } else {
            page = SimpleBackPage.getPageByValue(getIntent().getIntExtra(BUNDLE_KEY_PAGE, 0));
        }
        // A page whose class is null cannot be instantiated, so it fails here, before the screen
        // is built.
        if (page == null || page.getClz() == null) {
            throw new IllegalArgumentException("can not find page by value: " + extra);
        }
    }

    @Override
    protected int getDefaultTitleRes() {
        return page.getTitle();
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    /**
     * The content is one container created here, under the id the fragment is placed in.
     */
    @Override
    public void onPrepare() {
        FrameLayout container = new FrameLayout(this);
        // The fixed id lets onRelease's replace call target this container.
        container.setId(R.id.container);
        setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Adds the page fragment. After a recreation the fragment manager has already restored it, so
     * nothing is added twice.
     */
    @Override
    public void onRelease() {
        if (getCurrentFragment() != null) {
            return;
        }
        Fragment fragment;
        try {
            // Needs a public no-argument constructor on the page class; any reflection failure is
            // rethrown with the page value.
            fragment = (Fragment) page.getClz().newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("generate fragment error. by value:" + page.getValue(), e);
        }
        Bundle args = getIntent().getBundleExtra(BUNDLE_KEY_ARGS);
        if (args != null) {
            fragment.setArguments(args);
        }
        // Committing while allowing state loss avoids an exception if the activity's state was
        // already saved, at the cost of the transaction possibly being dropped.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, TAG)
                .commitAllowingStateLoss();
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentByTag(TAG);
    }

    /**
     * Back key and the action bar's back arrow (BaseActivity sends android.R.id.home here). The
     * page fragment may consume them (for example a browser going back a page); then its leave
     * action hasOptionMenu runs (school binding leaves to the login page, a notification detail
     * marks itself read). The activity finishes only when neither consumed the press.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BaseFragment) {
            BaseFragment pageFragment = (BaseFragment) fragment;
            // Either method returning true keeps the activity open; a fragment that is not a
            // BaseFragment never gets the press.
            if (pageFragment.onBackPressed() || pageFragment.hasOptionMenu()) {
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Results of requests started through the activity (PageNavigator takes an Activity) reach
     * the page fragment and its child fragments. Requests a fragment started itself carry its
     * index in the upper 16 bits and are already delivered by the fragment manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For example, 0x00010005 shifted right by 16 is 1, so it is skipped, while a request code
        // of 5 gives 0 and is forwarded here.
        if ((requestCode >> 16) == 0) {
            dispatchResult(getCurrentFragment(), requestCode, resultCode, data);
        }
    }

    /**
     * Depth first: the fragment handles the result before its children, and a fragment that is not
     * added is skipped along with its whole subtree.
     */
    private void dispatchResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        fragment.onActivityResult(requestCode, resultCode, data);
        List<Fragment> children = fragment.getChildFragmentManager().getFragments();
        for (Fragment child : children) {
            dispatchResult(child, requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are handled by the page fragment.
    }
}
