/*
 * Declares two kinds of loading indicator a host can show: a ProgressDialog with default, resource
 * or string text, and a LoadingDialog popup with an optional message, each with its own dismiss.
 */
package com.alnora.training.ui.widget.dialog;

import android.app.ProgressDialog;

import com.norvivel.core.widget.dialog.LoadingDialog;

/**
 * 能显示加载提示的宿主（BaseActivity实现，BaseFragment通过它显示/关闭加载提示）。
 */
public interface DialogHost {

    ProgressDialog showLoadingDialog();

    ProgressDialog showLoadingDialog(int resId);

    ProgressDialog showLoadingDialog(String text);

    void dismissLoadingDialog();

    LoadingDialog showLoadingPopup();

    LoadingDialog showLoadingPopup(String message);

    void dismissLoadingPopup();
}
