/*
 * Builds a modal loading indicator entirely in code: a vertical, centred panel with a spinner
 * above a line of white text, on a translucent dark rounded background inside a borderless,
 * transparent window. Callers create it, set the label with either setText overload and then show
 * and dismiss it like any Dialog. All sizes go through dp so they scale with screen density.
 */
package com.norvivel.core.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 载入提示框：转动的进度圈和一行提示文字（视图在代码中创建）。
 * Touching outside does not close it; the back key does.
 */
public class LoadingDialog extends Dialog {

    /**
     * The only view kept in a field, because the label is the only part changed after
     * construction.
     */
    private final TextView textView;

    public LoadingDialog(Context context) {
        super(context);
        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView; otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        // For example, 20 dp of padding becomes 40 px on a density-2.0 screen.
        int padding = dp(context, 20);
        panel.setPadding(padding, padding, padding, padding);
        // The minimum width keeps the panel from shrinking to the width of a short label.
        panel.setMinimumWidth(dp(context, 120));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#CC000000"));
        background.setCornerRadius(dp(context, 8));
        panel.setBackgroundDrawable(background);

        ProgressBar progressBar = new ProgressBar(context);
        panel.addView(progressBar, new LinearLayout.LayoutParams(dp(context, 40), dp(context, 40)));

        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = dp(context, 12);
        panel.addView(textView, textParams);

        setContentView(panel);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background leaves only the panel's rounded shape visible; the
            // null check covers a dialog that has no window.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCanceledOnTouchOutside(false);
    }

    public void setText(int resId) {
        textView.setText(resId);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    private static int dp(Context context, float value) {
        // applyDimension multiplies by the display density and the cast drops the fraction: 8 dp
        // at density 2.625 gives 21.0, which becomes 21 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
