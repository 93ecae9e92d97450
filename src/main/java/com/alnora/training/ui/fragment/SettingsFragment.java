/*
 * Runs the settings page. Three toggles store preferences through AppContext, and rows open other
 * pages, clear caches, check for updates or exit the app; a logout button clears the stored login
 * info. In onCreateView, onViewClick attaches the listeners and fills in the version label, then
 * onDismiss loads the toggle states from preferences and shows the computed cache size; both run
 * after ButterKnife.bind. Rows registered here and the two rows wired by the generated binder all
 * share one onClick switch.
 */
package com.alnora.training.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.flyco.dialog.listener.OnBtnClickL;
import com.norvivel.core.CoreManager;
import com.norvivel.core.utils.CacheUtils;
import com.norvivel.core.utils.FileUtils;
import com.norvivel.core.utils.NetworkUtils;
import com.alnora.training.AppContext;
import com.alnora.training.R;
import com.alnora.training.bean.SimpleBackPage;
import com.alnora.training.service.VersionUpdater;
import com.alnora.training.ui.PageNavigator;
import com.alnora.training.ui.base.BaseFragment;
import com.alnora.training.ui.widget.dialog.ConfirmDialog;
import com.alnora.training.ui.widget.togglebutton.ToggleButton;

import java.io.File;

public class SettingsFragment extends BaseFragment {

    @Bind(R.id.tb_loading_img)
    ToggleButton mTbLoadImg;

    @Bind(R.id.tv_cache_size)
    TextView mTvCacheSize;

    @Bind(R.id.setting_logout)
    TextView mTvExit;

    @Bind(R.id.tb_double_click_exit)
    ToggleButton mTbDoubleClickExit;

    @Bind(R.id.tb_notification)
    ToggleButton mTbNotification;

    @Bind(R.id.tv_version)
    TextView mTvVersionStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        ButterKnife.bind(this, view);

        onViewClick(view);
        onDismiss();

        return view;
    }

    @Override
    public void onViewClick(View rootView) {
        mTbLoadImg.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                AppContext.setLoadImage(on);
            }
        });

        mTbDoubleClickExit.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                AppContext.set("KEY_DOUBLE_CLICK_EXIT", on);
            }
        });

        mTbNotification.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                AppContext.set("KEY_NOTIFICATION", on);
            }
        });


        // These rows get plain listeners here, while rl_feedback and rl_check_update get theirs
        // from the generated binder.
        rootView.findViewById(R.id.rl_loading_img).setOnClickListener(this);
        rootView.findViewById(R.id.rl_notification_settings).setOnClickListener(this);
        rootView.findViewById(R.id.rl_notification).setOnClickListener(this);
        rootView.findViewById(R.id.rl_clean_cache).setOnClickListener(this);
        rootView.findViewById(R.id.rl_double_click_exit).setOnClickListener(this);
        rootView.findViewById(R.id.rl_about).setOnClickListener(this);
        rootView.findViewById(R.id.rl_exit).setOnClickListener(this);
        rootView.findViewById(R.id.btn_logout).setOnClickListener(this);

        // Only the logout button depends on login state, and it is hidden when no user is logged
        // in.
        if (!AppContext.getInstance().isLogin()) {
            rootView.findViewById(R.id.btn_logout).setVisibility(View.GONE);
        }

        mTvVersionStatus.setText("v " + NetworkUtils.getVersionName());
    }

    @Override
    public void onDismiss() {
        // Each preference defaults to true when unset, so all three toggles show as on until the
        // user changes them.
        if (AppContext.get("KEY_LOAD_IMAGE", true)) {
            mTbLoadImg.setToggleOn();
        } else {
            mTbLoadImg.setToggleOff();
        }

        if (AppContext.get("KEY_DOUBLE_CLICK_EXIT", true)) {
            mTbDoubleClickExit.setToggleOn();
        } else {
            mTbDoubleClickExit.setToggleOff();
        }

        if (AppContext.get("KEY_NOTIFICATION", true)) {
            mTbNotification.setToggleOn();
        } else {
            mTbNotification.setToggleOff();
        }

        updateCacheSize();
    }

    private void updateCacheSize() {

        // A total of zero bytes keeps "0KB"; any positive total is formatted by
        // FileUtils.formatFileSize.
        String cacheSize = "0KB";

        File appDir = getActivity().getFilesDir();
        File cacheDir = getActivity().getCacheDir();

        // The total covers the app's files directory and its cache directory, plus the CacheUtils
        // directory on API level 8 or above.
        long cacheTotalSize = 0;

        cacheTotalSize += FileUtils.getDirSize(appDir);
        cacheTotalSize += FileUtils.getDirSize(cacheDir);

        if (AppContext.isApiLevelAtLeast(8)) {
            cacheTotalSize += FileUtils.getDirSize(CacheUtils.getCacheDirectory(getActivity()));
        }

        if (cacheTotalSize > 0) {
            cacheSize = FileUtils.formatFileSize(cacheTotalSize);
        }

        mTvCacheSize.setText(cacheSize);
    }

    @Override
    @OnClick({R.id.rl_feedback, R.id.rl_check_update})
    public void onClick(View v) {
        // IDs not listed here are ignored; the row clicks only toggle the buttons, and the toggle
        // listeners then store the new values.
        switch (v.getId()) {
            case R.id.rl_loading_img:
                mTbLoadImg.toggle();
                break;

            case R.id.rl_notification:
                mTbNotification.toggle();
                break;

            case R.id.rl_notification_settings:
                PageNavigator.openNotificationSettings(getActivity());
                break;

            case R.id.rl_clean_cache:
                clearCache();
                break;

            case R.id.rl_double_click_exit:
                mTbDoubleClickExit.toggle();
                break;

            case R.id.rl_check_update:
                checkUpdate();
                break;

            case R.id.rl_feedback:
                openFeedback();
                break;

            case R.id.rl_about:
                PageNavigator.openAbout(getActivity());
                break;

            case R.id.rl_exit:
                exitApp();
                break;

            case R.id.btn_logout:
                // Logout clears the login info, shows a toast and finishes the activity without
                // opening the login page.
                AppContext.getInstance().cleanLoginInfo();

                AppContext.showToastById(R.string.tip_logout_success);

                getActivity().finish();
                break;
        }
    }

    private void openFeedback() {
        PageNavigator.openSimplePage(getActivity(), SimpleBackPage.FEED_BACK);
    }

    private void checkUpdate() {
        new VersionUpdater(getActivity(), true).checkVersion();
    }

    private void clearCache() {
        ConfirmDialog.showConfirm(getActivity(), "是否清空缓存?", new OnBtnClickL() {

            @Override
            public void onBtnClick() {
                // Runs only after the user confirms in the dialog; the label is set to "0KB"
                // directly instead of being measured again.
                PageNavigator.clearAppCache(getActivity());
                mTvCacheSize.setText("0KB");
            }
        });
    }

    private void exitApp() {
        // This flag is written as false before CoreManager exits and the host activity finishes.
        AppContext.set("KEY_NOTIFICATION_DISABLE_WHEN_EXIT", false);

        CoreManager.getInstance().exit(getActivity());

        getActivity().finish();

    }

}
