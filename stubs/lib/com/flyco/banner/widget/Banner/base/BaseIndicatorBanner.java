/*
 * Stand-in for com.flyco.banner.widget.Banner.base.BaseIndicatorBanner of FlycoBanner_Lib 2.0.2,
 * which no registry serves here. A small stand-in written for this project: a paged banner with
 * a dot indicator bar, with the library's setters that the app calls. startScroll() builds the
 * pages; it pages by hand, and does not scroll by itself or loop.
 */
package com.flyco.banner.widget.Banner.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flyco.banner.anim.BaseAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * @param <E> one source item (one page)
 * @param <T> the concrete banner, returned by the setters for chaining
 */
public abstract class BaseIndicatorBanner<E, T extends BaseIndicatorBanner<E, T>> extends RelativeLayout {

    private static final int SELECT_COLOR = Color.WHITE;
    /**
     * The selected and unselected dot colours are fixed constants in this stub. The library
     * exposes setters and layout attributes for both colours.
     */
    private static final int UNSELECT_COLOR = Color.parseColor("#88ffffff");

    protected ViewPager viewPager;
    /** 底部栏（放指示器） */
    protected LinearLayout bottomBar;
    private LinearLayout indicatorContainer;
    protected List<E> mDatas = new ArrayList<E>();
    protected int currentPosition;

    private float indicatorWidth;
    private float indicatorHeight;
    private float indicatorGap;
    private float indicatorCornerRadius;
    private Class<? extends BaseAnimator> selectAnimClass;
    private final List<View> indicatorViews = new ArrayList<View>();

    public BaseIndicatorBanner(Context context) {
        this(context, null);
    }

    public BaseIndicatorBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attrs argument only reaches RelativeLayout here, and the sizes below are fixed starting
     * values. The library also reads its own bb_ layout attributes, such as the indicator size,
     * from attrs, so an XML-declared banner in this stub ignores those settings until the setters
     * are called.
     */
    public BaseIndicatorBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        indicatorWidth = dp(6);
        indicatorHeight = dp(6);
        indicatorGap = dp(8);
        indicatorCornerRadius = dp(3);

        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        bottomBar = new LinearLayout(context);
        bottomBar.setGravity(Gravity.CENTER);
        LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        barParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(bottomBar, barParams);

        indicatorContainer = new LinearLayout(context);
        indicatorContainer.setOrientation(LinearLayout.HORIZONTAL);
        indicatorContainer.setGravity(Gravity.CENTER);
        bottomBar.addView(indicatorContainer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectIndicator(currentPosition, position);
                currentPosition = position;
                BaseIndicatorBanner.this.onPageSelected(position);
            }
        });
    }

    /**
     * 创建第position页的视图
     */
    public abstract View onCreateItemView(int position);

    /**
     * Called after the page at position becomes the current one (also for the first page on
     * start).
     */
    protected void onPageSelected(int position) {
    }

    protected float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    /** 指示器宽度(dp) */
    public T setIndicatorWidth(float width) {
        indicatorWidth = dp(width);
        return self();
    }

    /** 指示器高度(dp) */
    public T setIndicatorHeight(float height) {
        indicatorHeight = dp(height);
        return self();
    }

    /** 指示器间距(dp) */
    public T setIndicatorGap(float gap) {
        indicatorGap = dp(gap);
        return self();
    }

    /** 指示器圆角(dp) */
    public T setIndicatorCornerRadius(float cornerRadius) {
        indicatorCornerRadius = dp(cornerRadius);
        return self();
    }

    /** 选中指示器的动画（每次选中新建一个实例） */
    public T setSelectAnimClass(Class<? extends BaseAnimator> selectAnimClass) {
        this.selectAnimClass = selectAnimClass;
        return self();
    }

    /** 翻页效果；null为默认滑动 */
    public T setTransformerClass(Class<? extends ViewPager.PageTransformer> transformerClass) {
        if (transformerClass == null) {
            viewPager.setPageTransformer(false, null);
        } else {
            try {
                viewPager.setPageTransformer(true, transformerClass.newInstance());
            } catch (InstantiationException e) {
                throw new IllegalArgumentException("Cannot create " + transformerClass, e);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Cannot create " + transformerClass, e);
            }
        }
        return self();
    }

    /** 底部栏内边距(dp) */
    public T barPadding(float left, float top, float right, float bottom) {
        bottomBar.setPadding((int) dp(left), (int) dp(top), (int) dp(right), (int) dp(bottom));
        return self();
    }

    /** 数据源，每项一页 */
    public T setSource(List<E> list) {
        mDatas = list != null ? list : new ArrayList<E>();
        return self();
    }

    /**
     * 开始：按数据源建页面和指示器，显示第一页。
     */
    public void startScroll() {
        if (mDatas.isEmpty()) {
            throw new IllegalStateException("Banner source is empty");
        }
        currentPosition = 0;
        createIndicators();
        viewPager.setAdapter(new InnerAdapter());
        viewPager.setCurrentItem(0, false);
        selectIndicator(-1, 0);
        onPageSelected(0);
    }

    private void createIndicators() {
        indicatorContainer.removeAllViews();
        indicatorViews.clear();
        for (int i = 0; i < mDatas.size(); i++) {
            View dot = new View(getContext());
            dot.setBackgroundDrawable(createDot(UNSELECT_COLOR));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) indicatorWidth, (int) indicatorHeight);
            params.leftMargin = i == 0 ? 0 : (int) indicatorGap;
            indicatorContainer.addView(dot, params);
            indicatorViews.add(dot);
        }
    }

    private GradientDrawable createDot(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(indicatorCornerRadius);
        return drawable;
    }

    private void selectIndicator(int oldPosition, int newPosition) {
        if (oldPosition >= 0 && oldPosition < indicatorViews.size() && oldPosition != newPosition) {
            View old = indicatorViews.get(oldPosition);
            old.setBackgroundDrawable(createDot(UNSELECT_COLOR));
            if (selectAnimClass != null) {
                newAnimator().reverseOn(old);
            }
        }
        if (newPosition >= 0 && newPosition < indicatorViews.size()) {
            View selected = indicatorViews.get(newPosition);
            selected.setBackgroundDrawable(createDot(SELECT_COLOR));
            if (selectAnimClass != null) {
                newAnimator().playOn(selected);
            }
        }
    }

    private BaseAnimator newAnimator() {
        try {
            return selectAnimClass.newInstance();
        } catch (InstantiationException e) {
            throw new IllegalStateException("Cannot create " + selectAnimClass, e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot create " + selectAnimClass, e);
        }
    }

    private class InnerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View item = onCreateItemView(position);
            container.addView(item, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
