/*
 * Stand-in for the selected-indicator animation ZoomInEnter of FlycoBanner_Lib 2.0.2 (no registry
 * serves the library here). A small stand-in written for this project: the selected dot zooms in
 * to one and a half times its size.
 */
package com.flyco.banner.anim.select;

import android.animation.ObjectAnimator;
import android.view.View;

import com.flyco.banner.anim.BaseAnimator;

public class ZoomInEnter extends BaseAnimator {

    @Override
    protected void setAnimation(View view) {
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.5f),
                ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.5f));
    }
}
