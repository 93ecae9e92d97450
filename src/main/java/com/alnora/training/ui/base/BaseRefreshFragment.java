package com.alnora.training.ui.base;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.alnora.training.R;
import com.alnora.training.ui.widget.EmptyLayout;

/**
 * 下拉刷新列表Fragment基类
 * <p>
 * T is the response type the subclass loads. The layout must hold a SwipeRefreshLayout
 * (swiperefreshlayout) and an EmptyLayout (error_layout). Subclasses set up their list in
 * initViews and load in initData; both run from BaseFragment.onViewCreated, after binding.
 * A subclass that implements SwipeRefreshLayout.OnRefreshListener gets pulls in onRefresh.
 */
public class BaseRefreshFragment<T> extends BaseFragment<T> {

    @Bind(R.id.swiperefreshlayout)
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    @Bind(R.id.error_layout)
    protected EmptyLayout mEmptyLayout;

    /**
     * Page of the list, part of the subclasses' cache keys. The lists come in one page, so a
     * refresh goes back to 0.
     */
    protected int pageIndex = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pull_refresh_listview;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(getLayoutId(), container, false);
        // Bound here, so the fields are ready when onViewCreated runs initViews and initData.
        ButterKnife.bind(this, view);
        if (this instanceof SwipeRefreshLayout.OnRefreshListener) {
            mSwipeRefreshLayout.setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener) this);
        }
        mSwipeRefreshLayout.setColorSchemeResources(R.color.swiperefresh_color1,
                R.color.swiperefresh_color2, R.color.swiperefresh_color3,
                R.color.swiperefresh_color4);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initData has read the arguments by now. A catalog names the page, e.g. the tutorial whose
        // units are listed; without one the host keeps its own title.
        String catalog = getCatalog();
        if (catalog != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setActionBarTitle(catalog);
        }
    }

    /**
     * 页面分类（标题），没有时为null
     */
    protected String getCatalog() {
        return null;
    }

    /**
     * Whether the list shows rows. Subclasses may answer from their last response instead.
     */
    public boolean hasData() {
        View view = getView();
        ListView listView = view == null ? null : (ListView) view.findViewById(R.id.listview);
        ListAdapter adapter = listView == null ? null : listView.getAdapter();
        return adapter != null && !adapter.isEmpty();
    }

    /**
     * 开始刷新
     */
    protected void startRefreshing() {
        isLoading = true;
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

    /**
     * 停止刷新
     */
    protected void stopRefreshing() {
        isLoading = false;
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Called on a pull, before the request: back to the first page, spinner on.
     */
    protected void beforeRefresh() {
        pageIndex = 0;
        startRefreshing();
    }

    /**
     * The list has been filled: hides the empty layout, or shows "no data" for an empty list.
     */
    protected void onLoadSuccess() {
        mEmptyLayout.setErrorType(hasData() ? EmptyLayout.HIDE_LAYOUT : EmptyLayout.NODATA);
    }

    /**
     * Same as onLoadSuccess.
     */
    protected void onDataLoaded() {
        onLoadSuccess();
    }

    /**
     * Ends a load, whatever its outcome. It may run twice for one load (from the success path and
     * from onFinish); the second call changes nothing. A layout still showing "loading" was not
     * answered by any result, so it turns to the error state, where a click retries, unless rows
     * are shown.
     */
    protected void onLoadFinish() {
        stopRefreshing();
        if (mEmptyLayout != null && mEmptyLayout.getErrorState() == EmptyLayout.NETWORK_LOADING) {
            mEmptyLayout.setErrorType(hasData() ? EmptyLayout.HIDE_LAYOUT : EmptyLayout.NETWORK_ERROR);
        }
    }
}
