/*
 * Lists the notifications of one catalog with pull-to-refresh, merging new server items onto a
 * per-user cache. loadNotifications takes the newest cached creation time and asks the server only
 * for newer items. It puts those in front of the cached ones, shows the result and writes it back.
 * Reloads come from pulls, error-layout taps, a RESULT_OK from the detail screen and a broadcast
 * sent after publishing; the receiver is registered in initViews and unregistered in onDestroy.
 */
package com.alnora.training.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.OnClick;

import com.norvivel.core.services.http.JsonResponseHandler;
import com.norvivel.core.utils.CollectionUtils;
import com.alnora.training.R;
import com.alnora.training.bean.RespNotification;
import com.alnora.training.bean.RespNotification.Notification;
import com.alnora.training.service.ApiService;
import com.alnora.training.ui.adapter.NotificationAdapter;
import com.alnora.training.ui.base.BaseRefreshFragment;
import com.alnora.training.ui.widget.EmptyLayout;
import com.alnora.training.ui.PageNavigator;
import com.alnora.training.utils.SessionUtils;

import java.util.ArrayList;

/**
 * 通知Fragment
 *
 */

public class NotificationFragment extends
        BaseRefreshFragment<RespNotification> implements
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
    /**
     * NotificationDetailFragment builds the same key text itself, so changing this prefix stops
     * its read marking from finding the list.
     */
    public static final String CACHE_KEY_PREFIX = "alnora_notification_list";

    private String catalog = "0";

    private NotificationAdapter adapter;

    protected RespNotification notificationResponse;

    @Bind(R.id.listview)
    ListView listview;

    /**
     * Creation time in milliseconds of the first cached item, or 0 when nothing is cached; 0 means
     * no cached items are merged in.
     */
    private long lastCreateTime = 0L;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pull_refresh_listview;
    }

    @Override
    public void initViews(View view) {
        //注册刷新广播
        getActivity().registerReceiver(pageChangeReceiver, new IntentFilter("com.alnora.training.notify.view.page_change_fragment"));
        setHasOptionsMenu(true);
        adapter = new NotificationAdapter();
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.swiperefresh_color1, R.color.swiperefresh_color2,
                R.color.swiperefresh_color3, R.color.swiperefresh_color4);
    }

    @Override
    public void initData() {
        Bundle args = getArguments();
        if (args != null) {
            catalog = args.getString("BUNDLE_KEY_CATALOG", "0");
        }
        loadNotifications(false);
    }

    @Override
    public void onRefresh() {
        // 开始刷新
        startRefreshing();
        loadNotifications(true);
    }

    public void loadNotifications(final boolean clearingCache) {
        final String cacheKey = getCacheKey();
        //读取缓存
        final RespNotification cached = (RespNotification) dataService.readCache(cacheKey);
        // The first cached item counts as the newest, because merges put fresh items first; for
        // example, cached items at 1000 and 900 give lastCreateTime 1000.
        if ((cached != null && CollectionUtils.isNotEmpty(cached.getRs().getNotifications()))) {
            lastCreateTime = cached.getRs().getNotifications().get(0).getCreateTime().getTime();
        } else {
            lastCreateTime = 0L;
        }

        // A pull refresh already shows its spinner, so the full-screen loading state is used only
        // for other loads.
        if (!clearingCache) {
            mEmptyLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
        }
        ApiService.fetchNotifications(Integer.valueOf(catalog), lastCreateTime, new JsonResponseHandler<RespNotification>(RespNotification.class) {
            @Override
            public void onSuccessObject(int statusCode, RespNotification data) {
                handleResponse(statusCode, data);
            }

            public void handleResponse(int statusCode, RespNotification response) {
                super.onSuccessObject(statusCode, notificationResponse);
                // Code 10001 clears the session and shows the error state; any other non-zero code
                // leaves the screen as it was, apart from onFinish stopping the spinner.
                if (response.getCode() == 0) {
                    notificationResponse = response;
                    ArrayList<Notification> notifications = notificationResponse.getRs().getNotifications();
                    if (CollectionUtils.isEmpty(notifications)) {
                        // An empty answer is replaced with a new list, so the cached items can
                        // still be appended to it.
                        notifications = new ArrayList<Notification>();
                    }
                    // lastCreateTime is non-zero only when the cache had items, so cached is
                    // non-null here. New items go first, for example server [C] plus cache [B, A]
                    // gives [C, B, A], which keeps the newest at index 0 for the next load.
                    if (lastCreateTime != 0) {
                        notifications.addAll(cached.getRs().getNotifications());
                    }
                    notificationResponse.getRs().setNotifications(notifications);
                    //刷新列表
                    refreshList();
                    //回写缓存
                    dataService.saveCache(cacheKey, notificationResponse);
                } else if (response.getCode() == 10001) {
                    SessionUtils.clear();
                    mEmptyLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
                }
            }

            public void onError(String error) {
                super.onError(error);
                mEmptyLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                stopRefreshing();
            }
        });
    }

    /**
     * An empty list switches the adapter to its empty-item state before the data is set.
     */
    private void refreshList() {
        ArrayList<Notification> notifications = notificationResponse.getRs().getNotifications();
        if (CollectionUtils.isEmpty(notifications)) {
            adapter.setState(NotificationAdapter.STATE_EMPTY_ITEM);
        }
        adapter.setData(notifications);
        onDataLoaded();
        stopRefreshing();
    }

    protected String getCacheKey() {
        return CACHE_KEY_PREFIX + "_" + catalog + "_" + userId;
    }

    @Override
    public boolean hasData() {
        // True only once an answer with code 0 has been stored and that answer's OK() also holds.
        return (notificationResponse != null && notificationResponse.OK());
    }

    @Override
    @OnClick({R.id.error_layout})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.error_layout:
                loadNotifications(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Notification notification = adapter.getItem(position);
        // Opened for a result, so the RESULT_OK that the detail screen sets triggers the reload in
        // onActivityResult.
        PageNavigator.openNotificationDetailForResult(getActivity(), notification.getId(), catalog);
    }

    @SuppressWarnings("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == PageNavigator.REQUEST_NOTIFICATION_DETAIL) {
            loadNotifications(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The publish menu is offered only while loggedIn is set.
        if (loggedIn) {
            inflater.inflate(R.menu.notification_list_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.publish:
                PageNavigator.openNotificationAdd(getActivity());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private final BroadcastReceiver pageChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.alnora.training.notify.view.page_change_fragment"))
                loadNotifications(true);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        //取消接收广播
        getActivity().unregisterReceiver(pageChangeReceiver);
    }
}
