/*
 * Shows a pull-to-refresh list of tutorials from the server, using either the trainings or the
 * readings part of the response depending on the catalog argument. initViews registers a refresh
 * broadcast receiver and sets up the adapter, item clicks and swipe colours. initData reads the
 * catalog and starts the first load, which shows the loading state; swipes and matching broadcasts
 * reload without it. A response with code 0 is kept in result, which hasData checks, and
 * updateList pushes it into the adapter. The receiver registered in initViews is unregistered in
 * onDestroy, so the two calls must stay paired.
 */
package com.alnora.training.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.OnClick;

import com.norvivel.core.services.http.JsonResponseHandler;
import com.norvivel.core.utils.CollectionUtils;
import com.norvivel.core.utils.StringUtils;
import com.alnora.training.R;
import com.alnora.training.bean.RespIndex;
import com.alnora.training.service.ApiService;
import com.alnora.training.ui.adapter.StudentAdapter;
import com.alnora.training.ui.base.BaseRefreshFragment;
import com.alnora.training.ui.widget.EmptyLayout;
import com.alnora.training.ui.PageNavigator;
import com.alnora.training.utils.SessionUtils;

import java.util.ArrayList;

/**
 * 课程列表界面
 *
 */
public class StudentFragment extends BaseRefreshFragment<RespIndex> implements
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    /**
     * Prefix for the key that getCacheKey builds.
     */
    private static final String studentCachePrefix = "alnora_student_index";

    private StudentAdapter adapter;

    @Bind(R.id.listview)
    ListView listview;

    /**
     * Holds the last response with code 0 and stays null until the first one arrives, so hasData
     * is false before then.
     */
    protected RespIndex result;
    /**
     * The value "trainings" selects the trainings list; any other value, including null, selects
     * readings.
     */
    private String catalog;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pull_refresh_listview;
    }

    @Override
    public void initViews(View v) {
        // The same action string is checked again in refreshReceiver, and onDestroy unregisters
        // this receiver.
        getActivity().registerReceiver(this.refreshReceiver, new IntentFilter(
                "com.alnora.training.notify.view.refresh.tutorial.list"));
        adapter = new StudentAdapter();
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.swiperefresh_color1,
                R.color.swiperefresh_color2, R.color.swiperefresh_color3,
                R.color.swiperefresh_color4);
    }

    @Override
    public void initData() {
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments catalog stays null, so updateList shows readings.
            catalog = args.getString("BUNDLE_KEY_CATALOG");
        }
        requestIndex(false);
    }

    @Override
    public void onRefresh() {
        // Passing true keeps the empty layout out of the loading state during a swipe.
        beforeRefresh();
        requestIndex(true);
    }

    /**
     * 获取查询界面数据
     */
    public void requestIndex(final boolean isRefresh) {
        // Only the first load and a retry from the error layout show the loading state; swipe and
        // broadcast refreshes pass true.
        if (!isRefresh) {
            mEmptyLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
        }


        // Passes null where TutorialFragment passes its sourceId.
        ApiService.fetchTutorials(null, new JsonResponseHandler<RespIndex>(RespIndex.class) {
            @Override
            public void onSuccessObject(int statusCode, RespIndex resp) {
                // Delegates to onResult, which lets the base handler see the response before
                // branching on its code.
                onResult(statusCode, resp);
            }

            // Code 0 stores the response and fills the list; 10001 clears the session, shows error
            // type 1 and ends loading; any other code only ends loading.
            public void onResult(int statusCode, RespIndex resp) {
                super.onSuccessObject(statusCode, resp);
                if (resp.getCode() == 0) {
                    result = resp;
                    updateList();
                } else if (resp.getCode() == 10001) {
                    SessionUtils.clearSession();
                    mEmptyLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
                    onLoadFinish();
                } else {
                    onLoadFinish();
                }
            }

            @Override
            public void onError(String error) {
                super.onError(error);
                // The error state makes error_layout visible to clicks, and onClick retries with
                // the loading state.
                mEmptyLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
                onLoadFinish();
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * 更新列表
     */
    private void updateList() {
        ArrayList<RespIndex.Tutorial> items;
        // The literal comes first, so a null catalog simply falls through to readings.
        if (StringUtils.equals("trainings", catalog)) {
            items = result.getRs().getTrainings();
        } else {
            items = result.getRs().getReadings();
        }
        // The adapter state changes only when items is non-empty; otherwise the previous state is
        // kept.
        if (CollectionUtils.isNotEmpty(items))
            adapter.setState(StudentAdapter.STATE_EMPTY_ITEM);
        adapter.setData(items);
        // Marks the load successful before ending it.
        onLoadSuccess();
        onLoadFinish();
    }

    /**
     * 获取缓存key
     */
    protected String getCacheKey() {
        // For example, catalog "trainings" and pageIndex 1 give
        // "alnora_student_index_trainings_1"; a null catalog is appended as "null".
        return (new StringBuilder(studentCachePrefix)).append("_").append(catalog).append("_").append(pageIndex).toString();
    }

    @Override
    public boolean hasData() {
        // True only after a code-0 response has been stored and its OK() also holds.
        return this.result != null && result.OK();
    }

    /**
     * 在ListView为空的时候点击事件
     */
    @Override
    @OnClick(R.id.error_layout)
    public void onClick(View v) {
        // Only error_layout is handled; any other id is ignored.
        switch (v.getId()) {
            case R.id.error_layout:
                requestIndex(false);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        RespIndex.Tutorial item = adapter.getItem(i);
        // An isActive of 1 opens the tutorial page; any other value passes the item to the
        // adapter's onTutorialClick.
        if (item.getIsActive() == 1) {
            PageNavigator.openTutorial(getActivity(), item.getId(), item.getName());
        } else {
            adapter.onTutorialClick(item);
        }
    }

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is filtered again, and the reload passes true, so no loading state is
            // shown.
            if (intent.getAction().equals(
                    "com.alnora.training.notify.view.refresh.tutorial.list")) {
                requestIndex(true);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses getActivity() after super.onDestroy, so the fragment must still be attached at this
        // point.
        getActivity().unregisterReceiver(refreshReceiver);
    }
}
