/*
 * Stand-in for com.flyco.banner.anim.BaseAnimator of FlycoBanner_Lib 2.0.2, which no registry
 * serves here. A small stand-in written for this project: the base of the indicator animations
 * a banner plays on its selected dot.
 */
package com.flyco.banner.anim;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.view.View;

/**
 * Subclasses put their animators into animatorSet in setAnimation(View). Needs a public no-arg
 * constructor: banners create it from its class.
 */
public abstract class BaseAnimator {

    protected AnimatorSet animatorSet = new AnimatorSet();
    protected long duration = 200;

    protected abstract void setAnimation(View view);

    /**
     * Plays the animation on the view.
     */
    public void playOn(View view) {
        start(view, null);
    }

    /**
     * Plays the animation backwards, bringing the view back to where the animation starts.
     */
    public void reverseOn(View view) {
        start(view, new TimeInterpolator() {
            @Override
            public float getInterpolation(float input) {
                return 1f - input;
            }
        });
    }

    private void start(View view, TimeInterpolator interpolator) {
        animatorSet = new AnimatorSet();
        setAnimation(view);
        animatorSet.setDuration(duration);
        if (interpolator != null) {
            for (Animator animator : animatorSet.getChildAnimations()) {
                animator.setInterpolator(interpolator);
            }
        }
        animatorSet.start();
    }
}
