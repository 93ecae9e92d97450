/*
 * Collects a message, an icon resource and a title resource through setters, then builds and shows
 * a new AlertDialog from them each time show() runs. Setter calls made after show() affect only
 * the next show().
 */
package com.alnora.training.ui.widget.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * 消息提示框：图标、标题、消息和一个"确定"按钮。
 * <p>
 * An icon or title of 0 is left out.
 */
public class MessageDialog {

    private final Context context;
    private String message;
    private int iconRes;
    private int titleRes;

    public MessageDialog(Context context) {
        this.context = context;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (iconRes != 0) {
            builder.setIcon(iconRes);
        }
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        builder.setMessage(message);
        // With a null listener the button does nothing beyond closing the dialog.
        builder.setPositiveButton("确定", null);
        builder.show();
    }
}
