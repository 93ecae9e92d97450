/*
 * Stand-in for the normal dialog of FlycoDialog_Lib 1.3.2 (not served here); see the class comment.
 */
package com.flyco.dialog.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.dialog.listener.OnBtnClickL;

/**
 * Stand-in for the normal dialog of FlycoDialog_Lib 1.3.2 (the library is not served). A small
 * stand-in written for this project: a rounded panel with a title (shown unless
 * isTitleShow(false)), a message and a row of buttons; a tapped button calls its listener, or
 * closes the dialog when it has none. Views are built in code. Sizes are in sp, the corner radius
 * in dp, the width a share of the screen width; button texts, sizes, colours and listeners go in
 * button order.
 */
public class NormalDialog extends Dialog {

    private boolean titleShow = true;
    private String title = "温馨提示";
    private String content = "";
    private float contentTextSize = 17f;
    private float cornerRadius = 3f;
    private float widthScale = 0.88f;
    private String[] btnTexts = {"取消", "确定"};
    private float[] btnTextSizes = {15f, 15f};
    private int[] btnTextColors = {Color.parseColor("#8a000000"), Color.parseColor("#8a000000")};
    private OnBtnClickL[] listeners;

    private LinearLayout panel;
    private TextView titleView;
    private TextView contentView;
    private LinearLayout buttonBar;

    public NormalDialog(Context context) {
        super(context);
    }

    public NormalDialog isTitleShow(boolean titleShow) {
        this.titleShow = titleShow;
        refresh();
        return this;
    }

    public NormalDialog content(String content) {
        this.content = content;
        refresh();
        return this;
    }

    public NormalDialog contentTextSize(float contentTextSize) {
        this.contentTextSize = contentTextSize;
        refresh();
        return this;
    }

    public NormalDialog cornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        refresh();
        return this;
    }

    public NormalDialog widthScale(float widthScale) {
        this.widthScale = widthScale;
        applyWidth();
        return this;
    }

    public NormalDialog btnText(String... btnTexts) {
        // Any number of texts is taken, one button each, while the library throws
        // IllegalStateException unless one to three are given.
        this.btnTexts = btnTexts;
        refresh();
        return this;
    }

    public NormalDialog btnTextSize(float... btnTextSizes) {
        this.btnTextSizes = btnTextSizes;
        refresh();
        return this;
    }

    public NormalDialog btnTextColor(int... btnTextColors) {
        this.btnTextColors = btnTextColors;
        refresh();
        return this;
    }

    /**
     * Listeners are looked up when a button is tapped, so they may be set after show().
     */
    public void setOnBtnClickL(OnBtnClickL... listeners) {
        this.listeners = listeners;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Context context = getContext();

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTextColor(Color.parseColor("#DE000000"));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(dp(15), dp(15), dp(15), 0);
        panel.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        contentView = new TextView(context);
        contentView.setTextColor(Color.parseColor("#383838"));
        contentView.setGravity(Gravity.CENTER);
        contentView.setPadding(dp(15), dp(20), dp(15), dp(20));
        panel.addView(contentView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View divider = new View(context);
        divider.setBackgroundColor(Color.parseColor("#E3E3E3"));
        panel.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        buttonBar = new LinearLayout(context);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        panel.addView(buttonBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(45)));

        setContentView(panel);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        refresh();
        applyWidth();
    }

    private void refresh() {
        if (panel == null) {
            return;
        }
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(cornerRadius));
        panel.setBackgroundDrawable(background);

        titleView.setText(title);
        titleView.setVisibility(titleShow ? View.VISIBLE : View.GONE);
        contentView.setText(content);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentTextSize);

        buttonBar.removeAllViews();
        int count = btnTexts == null ? 0 : btnTexts.length;
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                View line = new View(getContext());
                line.setBackgroundColor(Color.parseColor("#E3E3E3"));
                buttonBar.addView(line, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            TextView button = new TextView(getContext());
            button.setText(btnTexts[i]);
            button.setGravity(Gravity.CENTER);
            if (btnTextSizes != null && i < btnTextSizes.length) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, btnTextSizes[i]);
            }
            if (btnTextColors != null && i < btnTextColors.length) {
                button.setTextColor(btnTextColors[i]);
            }
            final int index = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listeners != null && index < listeners.length && listeners[index] != null) {
                        listeners[index].onBtnClick();
                    } else {
                        dismiss();
                    }
                }
            });
            buttonBar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }

    private void applyWidth() {
        Window window = getWindow();
        if (panel == null || window == null) {
            return;
        }
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        window.setLayout((int) (screenWidth * widthScale), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }
}
