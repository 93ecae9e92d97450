/*
 * Shows a tab strip over a pager of DiagnosisFragment pages, one page per entry of the diagnosis
 * string array. initData reads a tutorial id, a class id and a title from the host activity's
 * intent, and setupTabs then gives every page the same two ids plus its own tab title. initViews
 * must already have set viewPager and smartTabLayout, because setupTabs uses both.
 */
package com.alnora.training.ui.fragment.viewpage;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentStatePagerItemAdapter;
import com.norvivel.core.utils.StringUtils;
import com.alnora.training.R;
import com.alnora.training.service.interf.RefreshListener;
import com.alnora.training.ui.base.BaseActivity;
import com.alnora.training.ui.base.BaseFragment;
import com.alnora.training.ui.fragment.DiagnosisFragment;
import com.alnora.training.ui.widget.EmptyLayout;

/**
 * 学习诊断 分页Fragment
 */
public class DiagnosisViewPageFragment extends BaseFragment implements RefreshListener {
    /**
     * These keys name both the intent extras read in initData and each page's arguments; KEY_TITLE
     * carries the screen title in the first and the tab title in the second.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_TUTORIAL_ID = "tutorialId";
    public static final String KEY_CLS_ID = "clsId";
    protected SmartTabLayout smartTabLayout;
    protected ViewPager viewPager;
    protected FragmentStatePagerItemAdapter pagerAdapter;
    protected EmptyLayout emptyLayout;
    private Long tutorialId = 0L;
    private Long clsId = 0L;
    private String title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is shared with the notification pager and must hold the three ids looked up
        // in initViews.
        return inflater.inflate(R.layout.viewpage_fragment_notification, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        // super.onViewCreated runs initViews then initData; the order matters: initViews assigns
        // viewPager and smartTabLayout, which setupTabs in initData uses.
        // The title is read in initData, so this check must come after it. An empty title leaves
        // the action bar unchanged. The host must be a BaseActivity.
        if (getPageTitle() != null)
            ((BaseActivity) getActivity()).setActionBarTitle(getPageTitle());
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void initViews(View view) {
        smartTabLayout = (SmartTabLayout) view.findViewById(R.id.notification_smartTab);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        emptyLayout = (EmptyLayout) view.findViewById(R.id.error_layout);
        configureViewPager();
    }

    @Override
    public void initData() {
        super.initData();

        // With no bundle, both ids stay 0 and title stays null, so getPageTitle returns null and
        // the action bar title is left alone.
        Bundle bundle = getActivity().getIntent().getBundleExtra("BUNDLE_KEY_ARGS");
        if (bundle != null) {
            tutorialId = bundle.getLong(KEY_TUTORIAL_ID);
            clsId = bundle.getLong(KEY_CLS_ID, 0L);
            title = bundle.getString(KEY_TITLE, "");
        }


        // There is one tab per array entry, so an empty array gives a pager with no pages.
        String[] titles = getResources().getStringArray(R.array.diagnosis);
        setupTabs(titles);
    }

    private void setupTabs(String[] titles) {
        FragmentPagerItems pages = FragmentPagerItems.with(getActivity()).create();
        for (int i = 0; i < titles.length; i++) {
            String tabTitle = titles[i];
            Bundle args = new Bundle();
            args.putString(KEY_TITLE, tabTitle);
            args.putLong(KEY_TUTORIAL_ID, tutorialId);
            args.putLong(KEY_CLS_ID, clsId);
            pages.add(FragmentPagerItem.of(tabTitle, DiagnosisFragment.class,
                    args));
        }
        // Pages are child fragments of this one, held by a state adapter that may destroy
        // off-screen pages and keep only their saved state.
        pagerAdapter = new FragmentStatePagerItemAdapter(getChildFragmentManager(),
                pages);
        viewPager.setAdapter(pagerAdapter);
        // The tab strip builds its tabs from the pager's adapter, so the adapter must be set
        // first.
        smartTabLayout.setViewPager(viewPager);
    }


    protected void configureViewPager() {
        // This keeps one page alive on each side of the current page, and subclasses may override
        // it.
        viewPager.setOffscreenPageLimit(1);
    }

    @Override
    public String getPageTitle() {
        // A null or an empty title both map to null, which onViewCreated treats as nothing to
        // show.
        return StringUtils.isNotEmpty(title) ? title : null;
    }
}
