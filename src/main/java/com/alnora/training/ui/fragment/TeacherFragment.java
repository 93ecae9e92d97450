/*
 * Shows a pull-to-refresh list of classes fetched through ApiService.fetchClasses and opens a
 * class page when a row is clicked. initViews builds on the base views and wires the adapter, item
 * clicks and swipe refresh; initData reads the arguments and starts the first load. Only a
 * response with code 0 is stored in result and shown. Code 10001 clears the session and shows the
 * error state. The handler's onFinish ends loading whatever the outcome.
 */
package com.alnora.training.ui.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.OnClick;

import com.norvivel.core.services.http.JsonResponseHandler;
import com.alnora.training.R;
import com.alnora.training.bean.RespClasses;
import com.alnora.training.bean.RespTeacherIndex;
import com.alnora.training.service.ApiService;
import com.alnora.training.ui.MainLeftFragment;
import com.alnora.training.ui.adapter.TeacherAdapter;
import com.alnora.training.ui.base.BaseRefreshFragment;
import com.alnora.training.ui.widget.EmptyLayout;
import com.alnora.training.ui.PageNavigator;
import com.alnora.training.utils.SessionUtils;

/*
 *班级列表界面
 *
 */
public class TeacherFragment extends BaseRefreshFragment<RespTeacherIndex> implements
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, MainLeftFragment.NavigationDrawerCallbacks {
    private static final String teacherCachePrefix = "alnora_teach_index";

    private TeacherAdapter adapter;

    @Bind(R.id.listview)
    ListView listview;

    /**
     * Last code-0 response; updateList reads the class list from it.
     */
    protected RespTeacherIndex result;
    private String catalog;
    private Long sourceId;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pull_refresh_listview;
    }

    @Override
    public void initViews(View v) {
        // Runs the base view setup first, then adds this list's adapter and listeners.
        super.initViews(v);
        adapter = new TeacherAdapter();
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
            catalog = args.getString("BUNDLE_KEY_CATALOG");
            sourceId = args.getLong("id");
        }
        requestIndex(false);
    }

    @Override
    public void onRefresh() {
        beforeRefresh();

        requestIndex(true);
    }

    public void requestIndex(final boolean isRefresh) {
        String cacheKey = this.getCacheKey();
        if (!isRefresh) {

            // Only the first load and error-layout retries show the loading state; swipes pass
            // true.
            mEmptyLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
        }
        // fetchClasses takes no catalog or id, so the request is the same whatever arguments
        // initData read.
        ApiService.fetchClasses(new JsonResponseHandler<RespTeacherIndex>(RespTeacherIndex.class) {
            @Override
            public void onSuccessObject(int statusCode, RespTeacherIndex resp) {
                onResult(statusCode, resp);
            }

            public void onResult(int statusCode, RespTeacherIndex resp) {
                super.onSuccessObject(statusCode, result);
                // Code 0 stores and shows the list, and 10001 clears the session and shows the
                // error state. Any other code leaves the view as it is, and onFinish still ends
                // loading.
                if (resp.getCode() == 0) {
                    result = resp;
                    updateList();
                } else if (resp.getCode() == 10001) {
                    SessionUtils.clearSession();
                    mEmptyLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
                }
            }

            @Override
            public void onError(String error) {
                super.onError(error);
                // The error state lets a click on error_layout retry the request.
                mEmptyLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Ends loading for success, error and other codes alike; after code 0, updateList
                // has already called onLoadFinish once.
                onLoadFinish();
            }
        });
    }

    /**
     * 更新列表
     */
    private void updateList() {
        // Replaces the adapter's data with the classes from the stored response.
        adapter.setData(result.getRs().getClasses());
        onLoadSuccess();
        onLoadFinish();
    }

    /**
     * 获取缓存key
     */
    protected String getCacheKey() {
        // The catalog is not part of this key: pageIndex 0 gives "alnora_teach_index_0".
        return (new StringBuilder(teacherCachePrefix)).append("_").append(pageIndex)
                .toString();
    }

    @Override
    @OnClick(R.id.error_layout)
    public void onClick(View v) {
        // Only error_layout triggers a retry, which shows the loading state.
        switch (v.getId()) {
            case R.id.error_layout:
                requestIndex(false);
                break;
        }
    }

    @Override
    protected String getCatalog() {
        // Returns the catalog argument unchanged, or null when there were no arguments.
        return catalog;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        RespClasses.Class item = adapter.getItem(i);
        // Opens the class page with the id and name of the clicked row, where i is the adapter
        // position.
        PageNavigator.openClass(getActivity(), item.getClassid(), item.getClassname());
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {

    }
}
