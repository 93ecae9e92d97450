/*
 * Base fragment that reads the login user id, login flag and teacher flag from AppContext in
 * onCreate. It forwards every loading dialog and popup request to the host activity when the host
 * implements DialogHost, and does nothing or returns null otherwise. onViewCreated runs initViews
 * and then initData unless callsViewHooks returns false. The load-state constants and the static
 * loadState field are shared with BaseListFragment, which uses them to gate refresh and load-more.
 */
package com.alnora.training.ui.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvivel.core.services.cache.CacheManager;
import com.norvivel.core.utils.StringUtils;
import com.norvivel.core.utils.ToastUtils;
import com.alnora.training.AppContext;
import com.alnora.training.R;
import com.alnora.training.service.interf.ViewClickListener;
import com.alnora.training.ui.widget.dialog.DialogHost;

public class BaseFragment<T> extends Fragment implements View.OnClickListener, ViewClickListener {

    public final static int STATE_IDLE = 0x000;// 空闲

    public final static int STATE_REFRESH = 0x001;// 下拉刷新

    public final static int STATE_LOADING_MORE = 0x002;// 加载更多

    public final static int STATE_NO_MORE = 0x003;// 没有更多

    public final static int STATE_ERROR = 0x004;// 加载错误

    /**
     * Static, so a single value is shared by every instance of this class and its subclasses, not
     * kept per fragment.
     */
    public static int loadState = STATE_IDLE;

    protected LayoutInflater inflater;
    protected boolean loggedIn = false;
    protected String userId;
    protected String pageTitle;
    /**
     * BaseListFragment passes its value into the scroll listener when that listener is attached.
     */
    protected boolean firstLoad = false;

    protected boolean isLoading = false;

    /**
     * Read once in onCreate, like the login state above.
     */
    protected boolean isTeacher = false;

    protected CacheManager dataService;

    public AppContext getAppContext() {
        // Requires the fragment to be attached; the application is cast to AppContext.
        return  (AppContext) this.getActivity().getApplication();
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataService = CacheManager.getInstance(getActivity());
        userId = AppContext.getInstance().getLoginUid();
        loggedIn = AppContext.getInstance().isLogin();
        isTeacher = AppContext.getInstance().isTeacher();
        // When getTitleText is non-null the host must be a BaseActivity, because the cast has no
        // check.
        if (getTitleText() != null) {
            ((BaseActivity) getActivity()).setActionBarTitle(getTitleText());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored for inflateView; the view itself comes from super, and subclasses that need a
        // view override this method.
        this.inflater = inflater;
        return super.onCreateView(inflater,container,savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views first, then data: initData may use what initViews set up. Subclasses that bind
        // with ButterKnife must do so before calling super.onViewCreated (or in onCreateView).
        if (callsViewHooks()) {
            initViews(view);
            initData();
        }
    }

    /**
     * False for a base class that runs initViews/initData itself at its own moment.
     */
    protected boolean callsViewHooks() {
        return true;
    }

    /**
     * 初始化视图
     */
    public void initViews(View view) {
    }

    /**
     * 加载数据
     */
    public void initData() {
    }

    /**
     * Called by the host activity on the back key. Returns true when the fragment consumed it.
     */
    public boolean onBackPressed() {
        return false;
    }

    public boolean isLoading() {
        return isLoading;
    }


    protected int getLayoutId() {
        return 0;
    }

    protected String getTitleText() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    public boolean hasOptionMenu() {
        return false;
    }

    @Override
    public void onViewClick(View view) {
    }

    protected View inflateView(int resId) {
        // Inflates with no parent, so the root's layout_* attributes are ignored until the view is
        // added somewhere.
        return inflater.inflate(resId, (ViewGroup) null);
    }

    public void onShow() {
    }

    ;

    public void onDismiss() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending toast from ToastUtils when the fragment is destroyed.
        ToastUtils.cancel();
    }


    public boolean canRefresh() {
        return false;
    }

    public String getPageTitle() {
        // A null or empty pageTitle yields "".
        if (StringUtils.isNotEmpty(this.pageTitle)) return this.pageTitle;
        return "";
    }

    /**
     * 关闭等待框
     */
    protected void dismissLoading() {
        FragmentActivity atv = getActivity();
        // Does nothing when the host is not a DialogHost.
        if (atv instanceof DialogHost) {
            ((DialogHost) atv).dismissLoadingDialog();
        }
    }

    protected ProgressDialog showLoading() {
        // Uses the shared "loading" string through the host's int overload.
        return showLoadingDialog(R.string.loading);
    }

    /**
     * 显示等待框
     */
    protected ProgressDialog showLoadingDialog(int resId) {
        FragmentActivity atv = getActivity();
        if (atv instanceof DialogHost) {
            // A BaseActivity host returns null here until its own onCreate has finished.
            return ((DialogHost) atv).showLoadingDialog(resId);
        }
        return null;
    }

    /**
     * 显示等待框
     */
    protected ProgressDialog showLoadingDialog(String text) {
        FragmentActivity atv = getActivity();
        if (atv instanceof DialogHost) {
            return ((DialogHost) atv).showLoadingDialog(text);
        }
        return null;
    }

    protected com.norvivel.core.widget.dialog.LoadingDialog showLoadingPopup(String message) {
        FragmentActivity atv = getActivity();
        if (atv instanceof DialogHost) {
            return ((DialogHost) atv).showLoadingPopup(message);
        }
        return null;
    }

    protected com.norvivel.core.widget.dialog.LoadingDialog showLoadingPopup() {
        // The cast selects the String overload, so the host receives a null message.
        return showLoadingPopup((String) null);
    }

    protected void dismissLoadingPopup() {
        FragmentActivity atv = getActivity();
        if (atv instanceof DialogHost) {
            ((DialogHost) atv).dismissLoadingPopup();
        }
    }

    @Override
    public void onClick(View v) {
    }
}
