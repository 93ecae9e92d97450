/*
 * Supplies the page views for a paging banner whose data is a list of BannerPresets.WizardPage.
 * onCreateItemView builds each page from mDatas on demand, and onPageSelected changes the base
 * class's bottomBar as pages change. Both decide "last page" by comparing the position with
 * mDatas.size() - 1, so they agree on which page shows the bottom button. The single listener
 * field is shared by every page's button and is read only when a button is tapped.
 */
package com.alnora.training.ui.widget.banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.flyco.banner.widget.Banner.base.BaseIndicatorBanner;

/**
 * 引导页：每页一个背景色和标题；前几页右上角"跳过"，最后一页"立即体验"。
 * <p>
 * Both buttons report to the OnJumpClickL. The indicator bar is hidden on the last page, where
 * the button takes its place.
 */
public class SimpleWizardBanner extends BaseIndicatorBanner<BannerPresets.WizardPage, SimpleWizardBanner> {

    /**
     * 点击"跳过"/"立即体验"的回调
     */
    public interface OnJumpClickL {
        void onJumpClick();
    }

    /**
     * Null until setOnJumpClickL is called; taps before that do nothing, and a listener set later
     * still reaches buttons that were already built.
     */
    private OnJumpClickL onJumpClickL;

    public SimpleWizardBanner(Context context) {
        super(context);
    }

    public SimpleWizardBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleWizardBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnJumpClickL(OnJumpClickL onJumpClickL) {
        this.onJumpClickL = onJumpClickL;
    }

    @Override
    protected void onPageSelected(int position) {
        // INVISIBLE rather than GONE, so the bar keeps its space in the layout while the last
        // page's own button is showing; with only one page, position 0 already counts as the last.
        bottomBar.setVisibility(position == mDatas.size() - 1 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public View onCreateItemView(int position) {
        Context context = getContext();
        // position must be a valid index into mDatas; the page's colour fills the whole item and
        // its title sits in the centre.
        BannerPresets.WizardPage page = mDatas.get(position);
        boolean last = position == mDatas.size() - 1;

        FrameLayout item = new FrameLayout(context);
        item.setBackgroundColor(page.getColor());

        TextView title = new TextView(context);
        title.setText(page.getTitle());
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setGravity(Gravity.CENTER);
        item.addView(title, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView jump = new TextView(context);
        jump.setTextColor(Color.WHITE);
        jump.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams jumpParams;
        // The last page gets a larger button with a 1dp white outline and rounded corners, centred
        // at the bottom 48dp up; every other page gets a small borderless button in the top-right
        // corner.
        if (last) {
            jump.setText("立即体验");
            jump.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            jump.setPadding((int) dp(36), (int) dp(10), (int) dp(36), (int) dp(10));
            GradientDrawable border = new GradientDrawable();
            border.setStroke((int) dp(1), Color.WHITE);
            border.setCornerRadius(dp(22));
            jump.setBackgroundDrawable(border);
            jumpParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            jumpParams.bottomMargin = (int) dp(48);
        } else {
            jump.setText("跳过");
            jump.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            jump.setPadding((int) dp(16), (int) dp(8), (int) dp(16), (int) dp(8));
            jumpParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
            jumpParams.topMargin = (int) dp(16);
            jumpParams.rightMargin = (int) dp(8);
        }
        jump.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at tap time, not when the view is built, so the listener can be set or
                // replaced at any point.
                if (onJumpClickL != null) {
                    onJumpClickL.onJumpClick();
                }
            }
        });
        item.addView(jump, jumpParams);
        return item;
    }
}
