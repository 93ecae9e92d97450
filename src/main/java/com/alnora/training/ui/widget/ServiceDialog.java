package com.alnora.training.ui.widget;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnora.training.ui.PageNavigator;

/**
 * 后台服务弹出的提示框（对话框样式的Activity）。
 * <p>
 * UpdateTicketService starts it in a new task when the login can no longer be renewed. It shows
 * the message (extra "message", or the default text) and "确定" opens the login screen.
 */
public class ServiceDialog extends Activity {

    private static final String DEFAULT_MESSAGE = "登录信息已失效，请重新登录";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Dialog look even when the manifest gives no theme; set before the window is built.
        setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog);
        super.onCreate(savedInstanceState);
        setTitle("提示");
        setFinishOnTouchOutside(false);

        String message = getIntent().getStringExtra("message");
        if (message == null || message.length() == 0) {
            message = DEFAULT_MESSAGE;
        }

        int padding = dp(20);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, dp(10));

        TextView messageView = new TextView(this);
        messageView.setText(message);
        messageView.setTextColor(Color.parseColor("#333333"));
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        root.addView(messageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        Button okButton = new Button(this);
        okButton.setText("确定");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageNavigator.openLogin(ServiceDialog.this);
                finish();
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.RIGHT;
        buttonParams.topMargin = dp(16);
        root.addView(okButton, buttonParams);

        setContentView(root);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
