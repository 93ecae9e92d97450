/*
 * Abstract paged list fragment built on a pull-to-refresh ListView layout. After ButterKnife binds
 * the views, onViewClick wires swipe refresh, the error-layout retry, the adapter and the first
 * load. loadData either serves the cached entity stored under the current page key or calls
 * onLoadStart so a subclass can send a request. Responses come back through listCallback, which
 * passes a good entity to handleEntity, caches it and calls finishLoad. pageIndex starts at 1;
 * refresh and retry reset it to 1, and scrolling to the footer raises it when the adapter allows
 * more. The shared static loadState stops a refresh and a load-more from starting on top of each
 * other.
 */
package com.alnora.training.ui.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.norvivel.core.bean.Entity;
import com.norvivel.core.bean.Page;
import com.norvivel.core.bean.Result;
import com.norvivel.core.services.KJAsyncTask;
import com.norvivel.core.services.cache.CacheHelper;
import com.norvivel.core.services.http.JsonResponseHandler;
import com.norvivel.core.utils.GenericTypeUtils;
import com.norvivel.core.utils.NetworkUtils;
import com.norvivel.core.utils.StringUtils;
import com.norvivel.core.utils.ToastUtils;
import com.alnora.training.AppContext;
import com.alnora.training.R;
import com.alnora.training.ServerConfig;
import com.alnora.training.bean.ListEntity;
import com.alnora.training.ui.MainActivity;
import com.alnora.training.ui.widget.EmptyLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * listCallback takes its response type from getFirstGenericArgument of the runtime class, so
 * concrete subclasses need to declare T.
 */
@SuppressLint("NewApi")
public abstract class BaseListFragment<T extends Entity> extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    public static final String CATALOG_KEY = "BUNDLE_KEY_CATALOG";
    public static final String TYPE_KEY = "INTENT_KEY_TYPE";
    public static final String TEXT_KEY = "BUNDLE_KEY_TEXT";
    public static final String ID_KEY = "id";

    @Nullable
    @Bind(R.id.swiperefreshlayout)
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    @Nullable
    @Bind(R.id.listview)
    protected ListView mListView;

    /**
     * Kept when the view is destroyed and recreated; onViewClick reattaches it without reloading.
     */
    protected BaseListAdapter adapter;
    @Nullable
    @Bind(R.id.error_layout)
    protected EmptyLayout mErrorLayout;

    protected String userId2;
    protected String catalog;
    protected String text;
    protected Long id;

    protected Result result;
    /**
     * -1 means nothing was saved; onDestroyView stores the error layout state here, and
     * onViewClick restores it.
     */
    protected int savedErrorState = -1;
    /**
     * 1-based; also part of the cache key.
     */
    protected int pageIndex = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pull_refresh_listview;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        this.inflater = inflater;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens here because callsViewHooks is false, so the base class skips initViews
        // and initData; onViewClick then runs initViews once the fields are bound.
        ButterKnife.bind(this, view);
        onViewClick(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId2 = getAppContext().getLoginUid();
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.catalog = bundle.getString(CATALOG_KEY);
            this.text = bundle.getString(TEXT_KEY);
            // Bundle.getLong returns 0 when the key is missing, so id becomes 0 rather than null
            // whenever arguments exist.
            this.id = bundle.getLong(ID_KEY);
        }
        Intent intent = getActivity().getIntent();
        // Activity intent extras override the arguments: TYPE_KEY replaces CATALOG_KEY, and an id
        // extra replaces the argument id.
        if (getActivity().getIntent().hasExtra(TYPE_KEY)) {
            this.catalog = intent.getStringExtra(TYPE_KEY);
        }
        if (intent.hasExtra(ID_KEY)) {
            this.id = intent.getLongExtra(ID_KEY, 0);
        }
    }


    protected LayoutAnimationController createLayoutAnimation() {
        AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(300);
        set.addAnimation(animation);

        // Each row slides down from one row-height above itself while fading in over 300 ms. A
        // delay of 0.5 of that duration staggers the rows by 150 ms, so the third row starts at
        // 300 ms.
        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(300);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
        return controller;
    }

    @Override
    public void onViewClick(View view) {
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.swiperefresh_color1,
                R.color.swiperefresh_color2, R.color.swiperefresh_color3,
                R.color.swiperefresh_color4);
        initViews(view);

        mErrorLayout.setOnLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry restarts from page 1 and bypasses the cache with loadData(true).
                pageIndex = 1;
                loadState = STATE_REFRESH;
                mErrorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
                loadData(true);
            }
        });

        mListView.setOnItemClickListener(this);
        // The view was recreated for an existing adapter, so the data is already there and nothing
        // is loaded.
        if (adapter != null) {
            mListView.setAdapter(adapter);
            mErrorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
        } else {

            adapter = createAdapter();
            mListView.setAdapter(adapter);
            // The first load passes false, so a cached page 1 can be shown without a request.
            if (isFirstLoad()) {
                mErrorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
                loadState = STATE_IDLE;
                loadData(false);
            } else {
                mErrorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
            }
        }

        // The state saved in onDestroyView overrides the layout state chosen above.
        if (this.savedErrorState != -1) {
            mErrorLayout.setErrorType(savedErrorState);
        }

        // The title goes to a BaseActivity's action bar or to MainActivity.setTitle; any other
        // host ignores it.
        if (getTitleText() != null) {
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).setActionBarTitle(getTitleText());
            } else if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setTitle(getTitleText());
            }
        }
    }

    /**
     * 创建列表adapter
     */
    protected abstract BaseListAdapter createAdapter();

    @Override
    public void onDestroyView() {
        // Saved before the views are torn down, so a recreated view shows the same error or empty
        // state.
        this.savedErrorState = mErrorLayout.getErrorState();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ToastUtils.cancel();
    }


    @Override
    public void onResume() {
        super.onResume();
        // A new scroll listener is attached on every resume, replacing the previous one.
        setScrollListener();
    }

    @Override
    public void onRefresh() {
        // A pull during a refresh is ignored; showRefresh also disables the swipe until finishLoad
        // turns it back on.
        if (loadState != STATE_REFRESH) {
            mListView.setSelection(0);
            showRefresh();
            pageIndex = 1;
            loadState = STATE_REFRESH;
            loadData(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {

    }

    protected boolean isCacheEnabled() {
        return false;
    }

    /**
     * 加载列表数据
     *
     * @param refresh 不使用缓存
     */
    protected void loadData(final boolean refresh) {
        // getCacheKey runs on every load, so subclasses need a non-null getCacheKeyPrefix; with
        // prefix "news" on page 2 the key is "news_2".
        T entity = (T) dataService.getCache(getCacheKey());
        // The network path is taken when caching is off, nothing is cached, or refresh is true;
        // otherwise the cached entity is shown and the load finishes at once.
        if (!isCacheEnabled() || entity == null || refresh) {
            onLoadStart();
        } else {
            this.handleEntity(entity);
            this.finishLoad();
        }
    }

    protected void onLoadStart() {

    }

    protected void handleEntity(T entity) {
        // A non-OK entity shows its reason and leaves the list as it is. A null entity takes the
        // else branch, which hides the error layout and empties the adapter on page 1; adding the
        // rows is left to subclasses.
        if (entity != null && !entity.OK()) {
            AppContext.showToast(entity.getReason());
        } else {
            mErrorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
            if (pageIndex == 1) {
                adapter.clear();
            }
            mErrorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
        }
    }

    @SuppressWarnings("unchecked")
    protected void handleList(List<T> data) {
        // A null list counts as empty; a non-null list is edited in place, so the caller's list
        // loses its duplicates.
        List<T> list = (data == null) ? new ArrayList<T>() : data;
        // A non-OK result shows its reason and clears the login info, but the list is still
        // displayed below.
        if (result != null && !result.OK()) {
            AppContext.showToast(result.getReason());
            AppContext.getInstance().clearLoginInfo();
        }

        mErrorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
        if (pageIndex == 1) {
            adapter.clear();
        }

        // Drops items whose id already appears in the adapter. The i-- rechecks the index after
        // each removal: removing [A,B] from [A,B,C] tests index 0 twice and keeps C.
        for (int i = 0; i < list.size(); i++) {
            if (containsEntity(adapter.getData(), list.get(i))) {
                list.remove(i);
                i--;
            }
        }

        // With a page size of 20, 20 new items give LOAD_MORE and 7 give NO_MORE; no new items and
        // an empty adapter give EMPTY_ITEM.
        int state = STATE_IDLE;
        if (adapter.getCount() + list.size() == 0) {
            state = BaseListAdapter.STATE_EMPTY_ITEM;
        } else if (list.size() == 0 || list.size() < getPageCount()) {
            state = BaseListAdapter.STATE_NO_MORE;
            adapter.notifyDataSetChanged();
        } else {
            state = BaseListAdapter.STATE_LOAD_MORE;
        }
        adapter.setState(state);
        adapter.addData(list);
        // A count of exactly 1 after adding is treated as empty, showing either the NODATA layout
        // or the adapter's empty-item state.
        if (adapter.getCount() == 1) {
            if (isShowEmptyView()) {
                mErrorLayout.setErrorType(EmptyLayout.NODATA);
            } else {
                adapter.setState(BaseListAdapter.STATE_EMPTY_ITEM);
                adapter.notifyDataSetChanged();
            }
        }
    }

    protected boolean isNetworkUnavailable(boolean refresh) {
        getCacheKey();
        return !NetworkUtils.hasNetwork();
    }

    protected boolean needRefresh() {
        // True only when refresh is enabled and the time since listCallback last stored a page-1
        // refresh time for this key exceeds getCacheTimeout.
        long offset = StringUtils.getTimeDiff(AppContext.getRefreshTime(getCacheKey()),
                StringUtils.getCurrentTime());
        return isRefreshEnabled() && offset > (getCacheTimeout());
    }

    /**
     * 缓存时间
     */
    protected long getCacheTimeout() {
        return 43200L;
    }

    protected int getCacheTime() {
        // The cache lifetime (seconds) that listCallback passes to putCache.
        return ServerConfig.fiveMinutes;
    }

    /**
     * 是否显示空布局
     */
    protected boolean isShowEmptyView() {
        return true;
    }

    protected void onBeforeLoad() {

    }

    protected int getPageCount() {
        // handleList treats a page with fewer items than this as the last page.
        return 20;
    }

    protected void onLoadError(String message) {
        // An error on page 1 with nothing cached fills the screen. Otherwise the list stays and
        // the footer shows an error, which the scroll listener accepts as a reason to try loading
        // again.
        if (pageIndex == 1 && !CacheHelper.isCached(getActivity(), getCacheKey())) {
            mErrorLayout.setErrorType(EmptyLayout.NETWORK_ERROR);
        } else {
            mErrorLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
            adapter.setState(BaseListAdapter.STATE_NETWORK_ERROR);
            adapter.notifyDataSetChanged();
        }
    }

    protected void finishLoad() {
        // Resetting the shared loadState to IDLE lets the next refresh or scroll-to-end start a
        // load.
        hideRefresh();
        loadState = BaseFragment.STATE_IDLE;
    }

    protected Page<T> parsePage(Serializable bean) {
        return null;
    }

    protected Page<T> parsePageString(String content) {
        return null;
    }

    /**
     * 子类复写
     */
    protected T parseBean(Serializable json) {
        return (T) json;
    }

    protected T parseString(String content) throws Exception {
        return null;
    }

    protected ListEntity<T> parseList(Serializable json) {
        return null;
    }

    protected ListEntity<T> parseListString(String content) throws Exception {
        return null;
    }

    protected String getCacheKeyPrefix() {
        return null;
    }

    protected String getCacheKey() {
        // Builds prefix + "_" + pageIndex, so each page is cached under its own key.
        return new StringBuilder(this.getCacheKeyPrefix())
                .append("_").append(pageIndex).toString();
    }

    public String getCurrentCacheKey() {
        return this.getCacheKey();
    }

    /**
     * A null entity is never a duplicate; every item is checked against the whole list, so
     * handleList costs adapter size × page size comparisons.
     */
    protected boolean containsEntity(List<? extends Entity> data, Entity entity) {
        int count = data.size();
        if (entity == null) return false;
        for (int i = 0; i < count; i++) {
            if (entity.getId() == data.get(i).getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 保存标志位
     */
    protected void saveFlag(View v, final String key, final String value) {
        // The property is written on a KJAsyncTask background thread, so it may not be saved yet
        // when this method returns.
        KJAsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                AppContext.setProperty(key, value, "true");
            }
        });

    }

    protected void showRefresh() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
            mSwipeRefreshLayout.setEnabled(false);
        }
    }

    private void hideRefresh() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setEnabled(true);
        }
    }

    /**
     * 是否是首次加载
     */
    protected boolean isFirstLoad() {
        return true;
    }


    /**
     * Built during field initialisation, when this.getClass() is already the concrete subclass.
     */
    protected JsonResponseHandler listCallback = new JsonResponseHandler(
            GenericTypeUtils.getFirstGenericArgument(this.getClass())) {


        @Override
        public void onSuccessObject(int code, Object obj) {
            T entity = (T) obj;

            if (pageIndex == 1 && isRefreshEnabled()) {
                // The refresh time is recorded before the isAdded check, so it is updated even for
                // a detached fragment.
                AppContext.setRefreshTime(getCacheKey(), StringUtils.getCurrentTime());
            }
            // Results that arrive after the fragment is detached stop here, before any view is
            // touched.
            if (!isAdded()) {
                return;
            }
            if (loadState == STATE_REFRESH) {
                onBeforeLoad();
            }
            if (entity != null && entity.OK()) {
                handleEntity(entity);
                finishLoad();
                // Cached under the current page key with the getCacheTime lifetime, only after a
                // successful display.
                dataService.putCache(getCacheKey(), entity, getCacheTime());
            } else {
                // A null or non-OK entity is handled like a network error, with no message.
                onLoadError(null);
                finishLoad();
            }
        }

        @Override
        public void onError(String errorMsg) {
            if (!isAdded()) {
                return;
            }
            onLoadError(null);
            finishLoad();
        }


    };
    private void setScrollListener() {
        assert (mListView != null);
        // Universal Image Loader's PauseOnScrollListener takes firstLoad and isLoading as its
        // pause-on-scroll and pause-on-fling flags, read once when the listener is attached, and
        // passes events on to the inner listener.
        mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                firstLoad, isLoading, new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
                // With no adapter or no rows there is nothing to page.
                if (adapter == null || adapter.getCount() == 0)
                    return;
                // 判断是否滚动到底部
                boolean scrollEnd = false;
                try {
                    // The end counts as reached when the footer's position equals the last visible
                    // position; any exception here counts as not at the end.
                    if (view.getPositionForView(adapter.getFooterView()) == view
                            .getLastVisiblePosition())
                        scrollEnd = true;
                } catch (Exception e) {
                    scrollEnd = false;
                }
                if ((loadState != STATE_LOADING_MORE && loadState != STATE_REFRESH) && scrollEnd) {
                    // Example: loadState IDLE, adapter LOAD_MORE and the footer visible moves
                    // pageIndex from 1 to 2, sets LOADING_MORE and calls loadData(false), which
                    // may serve "prefix_2" from the cache.
                    if (loadState == STATE_IDLE
                            && (adapter.getState() == BaseListAdapter.STATE_LOAD_MORE
                            || adapter.getState() == BaseListAdapter.STATE_NETWORK_ERROR)) {
                        pageIndex++;
                        loadState = STATE_LOADING_MORE;
                        loadData(false);
                        adapter.setFooterViewLoading();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Passed on to the onScrollChanged hook, which does nothing unless a subclass
                // overrides it.
                onScrollChanged(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }


        }));
    }

    @Override
    protected String getTitleText() {
        return null;
    }

    protected boolean isRefreshEnabled() {
        return true;
    }

    @Override
    public void initViews(View view) {

    }

    /**
     * initViews runs from onViewClick, after the views are bound; data comes from loadData.
     */
    @Override
    protected boolean callsViewHooks() {
        return false;
    }

    protected void onScrollChanged(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                   int totalItemCount) {
    }

}
