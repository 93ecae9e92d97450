/*
 * Shows a tab strip over a pager of NotificationFragment pages, one page per entry of the
 * notification string array, and tells each page its position. initViews registers a receiver on
 * the host activity and onDestroy unregisters it. While it is registered, a page-change broadcast
 * moves the pager to its second tab. initViews must run before initData, since setupTabs uses the
 * views it looks up.
 */
package com.alnora.training.ui.fragment.viewpage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.alnora.training.R;
import com.alnora.training.service.interf.RefreshListener;
import com.alnora.training.ui.base.BaseFragment;
import com.alnora.training.ui.fragment.NotificationFragment;
import com.alnora.training.ui.widget.EmptyLayout;

/**
 * 课程通知 分页Fragment
 */
public class NotificationViewPageFragment extends BaseFragment implements RefreshListener {
    protected SmartTabLayout smartTabLayout;
    protected ViewPager viewPager;
    protected FragmentStatePagerItemAdapter pagerAdapter;
    protected EmptyLayout emptyLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.viewpage_fragment_notification, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void initViews(View view) {

        // 注册切换分页的广播监听
        getActivity().registerReceiver(pageChangeReceiver, new IntentFilter("com.alnora.training.notify.view.page_change"));

        smartTabLayout = (SmartTabLayout) view.findViewById(R.id.notification_smartTab);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        emptyLayout = (EmptyLayout) view.findViewById(R.id.error_layout);
        configureViewPager();
    }

    @Override
    public void initData() {
        super.initData();
        String[] titles = getResources().getStringArray(R.array.notification);
        setupTabs(titles);
    }

    private void setupTabs(String[] types) {
        FragmentPagerItems pages = FragmentPagerItems.with(getActivity()).create();
        for (int i = 0; i < types.length; i++) {
            String tabTitle = types[i];
            Bundle args = new Bundle();
            // The catalog argument is the tab's index as a decimal string, so the first tab gets
            // "0" and the third gets "2".
            args.putString("BUNDLE_KEY_CATALOG", i + "");

            pages.add(FragmentPagerItem.of(tabTitle, NotificationFragment.class,
                    args));
        }
        pagerAdapter = new FragmentStatePagerItemAdapter(getChildFragmentManager(),
                pages);
        viewPager.setAdapter(pagerAdapter);
        // This is set after the adapter, since the tab strip builds its tabs from it.
        smartTabLayout.setViewPager(viewPager);
    }


    protected void configureViewPager() {
        // This keeps one page alive on each side of the current page.
        viewPager.setOffscreenPageLimit(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This unregisters from the same activity used in initViews. The receiver field is created
        // along with the fragment, so it is the same instance that was registered.
        getActivity().unregisterReceiver(pageChangeReceiver);
    }

    /**
     * 收到切换广播时跳到第二页
     */
    private final BroadcastReceiver pageChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver was registered with no handler, so this runs on the main thread and may
            // move the pager directly.
            String action = intent.getAction();
            if (action.equals("com.alnora.training.notify.view.page_change")) {
                // Index 1 is the second tab.
                viewPager.setCurrentItem(1);
            }
        }
    };

}
