package com.alnora.training.ui.widget.banner;

import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页的页面数据和翻页效果。
 */
public class BannerPresets {

    /**
     * 翻页效果，按位置选取（AppWizardActivity的position参数）
     */
    @SuppressWarnings("unchecked")
    public static Class<? extends ViewPager.PageTransformer>[] transformers = new Class[]{
            DepthTransformer.class,
            ZoomOutSlideTransformer.class,
            FadeSlideTransformer.class,
            RotateDownTransformer.class
    };

    /**
     * 引导页的一页：背景色和标题
     */
    public static class WizardPage {
        private final int color;
        private final String title;

        public WizardPage(int color, String title) {
            this.color = color;
            this.title = title;
        }

        public int getColor() {
            return color;
        }

        public String getTitle() {
            return title;
        }
    }

    public static List<WizardPage> getWizardSources() {
        List<WizardPage> pages = new ArrayList<WizardPage>();
        pages.add(new WizardPage(Color.parseColor("#2998cd"), "随时随地，在线学习"));
        pages.add(new WizardPage(Color.parseColor("#4ebb7f"), "同步练习，即时诊断"));
        pages.add(new WizardPage(Color.parseColor("#f39c32"), "班级通知，一手掌握"));
        return pages;
    }

    /**
     * 向左滑出，后一页从后方放大淡入
     */
    public static class DepthTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View page, float position) {
            if (position <= 0f || position >= 1f) {
                page.setAlpha(position <= -1f || position >= 1f ? 0f : 1f);
                page.setTranslationX(0f);
                page.setScaleX(1f);
                page.setScaleY(1f);
            } else {
                page.setAlpha(1f - position);
                // Cancels the slide so the page stays in place behind the current one.
                page.setTranslationX(page.getWidth() * -position);
                float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
                page.setScaleX(scale);
                page.setScaleY(scale);
            }
        }
    }

    /**
     * 滑动时缩小并淡出
     */
    public static class ZoomOutSlideTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View page, float position) {
            if (position < -1f || position > 1f) {
                page.setAlpha(0f);
                return;
            }
            float scale = Math.max(MIN_SCALE, 1f - Math.abs(position));
            float vertMargin = page.getHeight() * (1f - scale) / 2f;
            float horzMargin = page.getWidth() * (1f - scale) / 2f;
            page.setTranslationX(position < 0 ? horzMargin - vertMargin / 2f : -horzMargin + vertMargin / 2f);
            page.setScaleX(scale);
            page.setScaleY(scale);
            page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1f - MIN_SCALE) * (1f - MIN_ALPHA));
        }
    }

    /**
     * 滑动时淡入淡出
     */
    public static class FadeSlideTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            if (position <= -1f || position >= 1f) {
                page.setAlpha(0f);
            } else {
                page.setAlpha(1f - Math.abs(position));
            }
        }
    }

    /**
     * 以底部为轴旋转滑出
     */
    public static class RotateDownTransformer implements ViewPager.PageTransformer {
        private static final float MAX_ROTATION = 20f;

        @Override
        public void transformPage(View page, float position) {
            float clamped = Math.max(-1f, Math.min(1f, position));
            page.setPivotX(page.getWidth() * 0.5f);
            page.setPivotY(page.getHeight());
            page.setRotation(MAX_ROTATION * clamped);
        }
    }
}
