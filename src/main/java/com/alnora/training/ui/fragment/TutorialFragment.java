/*
 * Shows a pull-to-refresh list of tutorials for the source id passed in the arguments, and uses
 * the catalog as a title prefix when a tutorial is opened. initData reads the catalog and id and
 * starts the first load. updateList picks tutorials from the stored response using the isTeacher
 * flag. Only code-0 responses are stored in result, which hasData checks, and the handler's
 * onFinish ends loading for every outcome. Item clicks show a message for unpublished tutorials
 * or, for non-teachers, inactive ones; otherwise they open the tutorial with the source id.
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
import com.norvivel.core.utils.DialogUtils;
import com.norvivel.core.utils.StringUtils;
import com.alnora.training.R;
import com.alnora.training.bean.RespIndex;
import com.alnora.training.service.ApiService;
import com.alnora.training.ui.adapter.TutorialAdapter;
import com.alnora.training.ui.base.BaseRefreshFragment;
import com.alnora.training.ui.widget.EmptyLayout;
import com.alnora.training.ui.PageNavigator;
import com.alnora.training.utils.SessionUtils;

/**
 * 教材列表界面
 *
 */
public class TutorialFragment extends BaseRefreshFragment<RespIndex> implements
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
    /**
     * Prefix for the key built by getCacheKey.
     */
    private static final String tutorialCachePrefix = "alnora_tutorial";
    private TutorialAdapter adapter;
    @Bind(R.id.listview)
    ListView listview;
    protected RespIndex result;
    private String catalog;
    /**
     * Sent to fetchTutorials and to the opened tutorial page; it stays null if there were no
     * arguments.
     */
    private Long sourceId;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pull_refresh_listview;
    }

    @Override
    public void initViews(View v) {
        adapter = new TutorialAdapter();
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
            // Defaults to the empty string when the key is missing; getCatalog and onItemClick
            // test it with isNotEmpty.
            catalog = args.getString("BUNDLE_KEY_CATALOG", "");
            // Bundle.getLong returns 0 when "id" is missing, so sourceId becomes 0 rather than
            // null in that case.
            sourceId = args.getLong("id");
        }
        requestIndex(false);
    }

    @Override
    public void onRefresh() {
        beforeRefresh();
        requestIndex(true);
    }

    /**
     * 获取查询界面数据
     */
    public void requestIndex(final boolean isRefresh) {
        // Swipe refreshes pass true and skip the loading state; the first load and retries show
        // it.
        if (!isRefresh) {
            mEmptyLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
        }
        // Unlike StudentFragment, this request is scoped by sourceId.
        ApiService.fetchTutorials(sourceId, new JsonResponseHandler<RespIndex>(RespIndex.class) {
            @Override
            public void onSuccessObject(int statusCode, RespIndex resp) {
                onResult(statusCode, resp);
            }

            public void onResult(int statusCode, RespIndex resp) {
                super.onSuccessObject(statusCode, resp);
                // Code 0 stores and shows the list, and 10001 clears the session and shows the
                // error state. Other codes change nothing here, and onFinish ends loading in every
                // case.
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
                // The error state lets a click on error_layout call onClick and retry.
                mEmptyLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs for every outcome; after code 0, updateList has already called onLoadFinish
                // once.
                onLoadFinish();
            }
        });
    }

    /**
     * 更新列表
     */
    private void updateList() {
        // The teacher flag decides which tutorials getAllTutorial returns.
        adapter.setData(result.getRs().getAllTutorial(isTeacher));
        onLoadSuccess();
        onLoadFinish();
    }
    @Override
    protected String getCatalog() {
        // Maps an empty catalog to null, so callers never receive an empty string.
        return StringUtils.isNotEmpty(catalog) ? catalog : null;
    }
    /**
     * 获取缓存key
     */
    protected String getCacheKey() {
        // For example, pageIndex 0 gives "alnora_tutorial_0"; neither catalog nor sourceId is part
        // of the key.
        return (new StringBuilder(tutorialCachePrefix)).append("_").append(pageIndex)
                .toString();
    }

    @Override
    public boolean hasData() {
        // True only once a code-0 response is stored and its OK() holds.
        return this.result != null && result.OK();
    }

    /**
     * 在ListView为空的时候点击事件
     */
    @Override
    @OnClick(R.id.error_layout)
    public void onClick(View v) {
        // Only error_layout is handled; it reloads with the loading state.
        switch (v.getId()) {
            case R.id.error_layout:
                requestIndex(false);
                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        RespIndex.Tutorial item = adapter.getItem(i);
        // Checked in this order: unpublished items are blocked for everyone, inactive ones only
        // for non-teachers.
        if (item.getIsPublished() == 0) {
            DialogUtils.showMessageDialog(getActivity(), "即将上线,敬请期待").show();
        } else if (item.getIsActive() == 0 && !isTeacher) {
            DialogUtils.showMessageDialog(getActivity(), "请先激活教材").show();
        } else {
            // For example, catalog "Math" and name "Unit 1" give "Math-Unit 1"; an empty catalog
            // gives just the name.
            String title = StringUtils.isNotEmpty(catalog) ? (catalog + "-" + item.getName()) : item.getName();
            // Passes this.sourceId, which is 0 or null when the argument was absent.
            PageNavigator.openTutorialOfSource(getActivity(), item.getId(), this.sourceId, title);
        }

    }
}
