/*
 * Stand-in for the selected-indicator animation of FlycoBanner_Lib 2.0.2 that the app names by
 * its shrunk name com.flyco.banner.a.a.b (no registry serves the library here). A small stand-in
 * written for this project: the selected dot zooms in to one and a half times its size.
 */
package com.flyco.banner.a.a;

import android.animation.ObjectAnimator;
import android.view.View;

import com.flyco.banner.anim.BaseAnimator;

public class b extends BaseAnimator {

    @Override
    protected void setAnimation(View view) {
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.5f),
                ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.5f));
    }
}
