/*
 * Base activity whose onCreate runs a fixed sequence of hooks that subclasses override. It
 * registers with CoreManager, gets the CacheManager and drops the window title when there is no
 * action bar. It then calls preInit, sets the content view, sets up the action bar, binds
 * ButterKnife, and calls initData, onPrepare and onRelease. Only after all of that does it set
 * initialized. The loading dialog and popup methods do nothing until initialized is true. Each
 * keeps one reusable instance, which dismissing clears so the next show builds a new one.
 */
package com.alnora.training.ui.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import butterknife.ButterKnife;

import com.norvivel.core.CoreManager;
import com.norvivel.core.bean.Result;
import com.norvivel.core.services.cache.CacheManager;
import com.norvivel.core.utils.DialogUtils;
import com.norvivel.core.utils.NetworkUtils;
import com.norvivel.core.utils.StringUtils;
import com.alnora.training.R;
import com.alnora.training.service.interf.LifecycleListener;
import com.alnora.training.ui.widget.dialog.DialogHost;
import com.alnora.training.ui.widget.dialog.MessageDialog;

/**
 * 基类Activity
 */
public abstract class BaseActivity<T extends Result> extends AppCompatActivity implements
        View.OnClickListener, LifecycleListener,DialogHost {

    /**
     * 退出程序的Action
     */
    public static final String EXIT_APP_ACTION = "INTENT_ACTION_EXIT_APP";
    /**
     * Becomes true only as the last step of onCreate, so dialog calls made from initData,
     * onPrepare or onRelease still get null.
     */
    protected boolean initialized;
    protected ActionBar actionBar;
    protected LayoutInflater inflater;
    /**
     * Obtained in onCreate; null before it.
     */
    protected CacheManager dataService;

    /**
     * 是否启用选项菜单
     */
    public boolean isOptionMenuEnabled() {
        return false;
    }

    public String getTitleText() {
        return null;
    }

    public void moreClickAction(View view) {
    }

    public boolean isFullScreen() {
        return false;
    }

    /**
     * 获取页面默认标识
     */
    public String getDefaultPage() {
        return "index";
    }

    public boolean isTranslucent() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides the keyboard of whichever view holds focus as the activity goes away; unbind then
        // clears the fields that ButterKnife bound.
        NetworkUtils.hideSoftInput(getCurrentFocus());
        ButterKnife.unbind(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoreManager.getInstance().addActivity(this);
        dataService = CacheManager.getInstance(this);
        // 无ActionBar时请求无标题窗口（FEATURE_NO_TITLE）
        if(!hasActionBar()) supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Runs before setContentView, where window features must still be requested, just like the
        // no-title request above it.
        preInit();
        // A layout id of 0 means the subclass sets its own content, so none is set here.
        if (getLayoutId() != 0) {
            setContentView(getLayoutId());
        }
        // Cached for inflateView.
        this.inflater = this.getLayoutInflater();
        if (hasActionBar()) {
            this.actionBar = getSupportActionBar();
            this.setupActionBar(actionBar);
        }
        // Bound after the content view and action bar exist, so every annotated view can be found.
        ButterKnife.bind(this);
        initData(savedInstanceState);
        onPrepare();
        onRelease();
        initialized = true;
    }

    protected void preInit() {
    }

    ;

    protected boolean hasActionBar() {
        return true;
    }

    protected void setupActionBar(ActionBar actionBar) {
        if (actionBar != null) {
            // onCreate passes this.actionBar, so both branches act on the same bar; the custom
            // branch enables only the home/up button and never sets a title.
            if (isActionBarCustom()) {
                this.actionBar.setDisplayHomeAsUpEnabled(true);
                this.actionBar.setHomeButtonEnabled(true);
            } else {
                // setDisplayOptions replaces every display flag with just the title flag;
                // home-as-up is then set again from hasBackButton.
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
                actionBar.setDisplayUseLogoEnabled(false);
                // The back arrow; android.R.id.home is handled in onOptionsItemSelected.
                actionBar.setDisplayHomeAsUpEnabled(hasBackButton());
                int titleRes = getDefaultTitleRes();
                // getTitleText wins over getDefaultTitleRes; if both are null or 0, the bar keeps
                // its current title.
                if (getTitleText() != null) {
                    actionBar.setTitle(getTitleText());
                } else if (titleRes != 0) {
                    actionBar.setTitle(titleRes);
                }
            }
        }
    }

    /**
     * 获取默认标题资源ID
     */
    protected int getDefaultTitleRes() {
        return R.string.app_name;
    }

    protected boolean isActionBarCustom() {
        return false;
    }

    /**
     * 是否显示返回按钮
     */
    protected boolean hasBackButton() {
        return false;
    }

    protected int getLayoutId() {
        return 0;
    }

    private ProgressDialog progressDialog;
    private com.norvivel.core.widget.dialog.LoadingDialog loadingDialog;

    protected void initData(Bundle savedInstanceState) {
    }

    protected View inflateView(int resId) {
        // With a null root, the layout_* attributes on the inflated root are not applied until the
        // caller adds the view to a parent.
        return this.inflater.inflate(resId, null);
    }

    public void setTitleRes(int resId) {
        // A resId of 0 is ignored rather than passed to getString.
        if (resId != 0) setActionBarTitle(getString(resId));
    }

    public void setActionBarTitle(String title) {
        // A null or empty title falls back to the app name; nothing happens when there is no
        // action bar.
        if (StringUtils.isEmpty(title)) {
            title = getString(R.string.app_name);
        }
        if (hasActionBar() && this.actionBar != null) this.actionBar.setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow acts as the back key, and the item still goes on to super, whose
                // result is returned.
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void showMessageDialog(int msgResId, int iconResId,
            int titleResId) {
        showMessageDialog(getString(msgResId),
                iconResId, titleResId);
    }

    public void showMessageDialog(String message, int iconResId,
            int titleResId) {
        // A new MessageDialog is built on every call; none is reused.
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(message);
        dialog.setIconRes(iconResId);
        dialog.setTitleRes(titleResId);
        dialog.show();
    }


    /**
     * 显示一个正在载入的提示
     */
    @Override
    public ProgressDialog showLoadingDialog() {
        return showLoadingDialog(R.string.loading);
    }

    @Override
    public ProgressDialog showLoadingDialog(int tipInt) {
        return showLoadingDialog(getString(tipInt));
    }

    @Override
    public ProgressDialog showLoadingDialog(String tipString) {
        // One ProgressDialog is reused and its message is set on each call, so calling
        // showLoadingDialog("A") and then showLoadingDialog("B") leaves a single dialog showing
        // "B".
        if (initialized) {
            if (progressDialog == null) {
                progressDialog = DialogUtils.createProgressDialog(this, tipString);
            }
            if (progressDialog != null) {
                progressDialog.setMessage(tipString);
                progressDialog.show();
            }
            return progressDialog;
        }
        return null;
    }

    @Override
    public void dismissLoadingDialog() {
        if (initialized) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    // The reference is cleared only after a successful dismiss; if dismiss throws,
                    // the old dialog stays and the next show reuses it.
                    progressDialog = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * 显示载入部件
     */
    @Override
    public com.norvivel.core.widget.dialog.LoadingDialog showLoadingPopup(String message) {
        if (initialized) {
            if (loadingDialog == null) {
                // Unlike the progress dialog, the message is used only when the popup is first
                // created; later calls reuse it unchanged, whatever message they pass.
                loadingDialog = DialogUtils.createLoadingDialog(this, message);
            }
            if (loadingDialog != null) {
                loadingDialog.show();
            }
            return loadingDialog;
        }
        return null;
    }

    @Override
    public com.norvivel.core.widget.dialog.LoadingDialog showLoadingPopup() {
        return showLoadingPopup(null);
    }

    @Override
    public void dismissLoadingPopup() {
        if (initialized) {
            if (loadingDialog != null) {
                try {
                    loadingDialog.dismiss();
                    // As with the progress dialog, the reference is kept if dismiss throws.
                    loadingDialog = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
