/*
 * Static helper that hands the context, message and confirm listener straight to
 * DialogUtils.showActionSheet and adds no behaviour of its own.
 */
package com.alnora.training.ui.widget.dialog;

import android.content.Context;

import com.flyco.dialog.listener.OnBtnClickL;
import com.norvivel.core.utils.DialogUtils;

/**
 * 确认对话框："取消"关闭，"确定"先回调再关闭。
 */
public class ConfirmDialog {

    public static void showConfirm(Context context, String message, OnBtnClickL onConfirm) {
        DialogUtils.showActionSheet(context, message, onConfirm);
    }
}
