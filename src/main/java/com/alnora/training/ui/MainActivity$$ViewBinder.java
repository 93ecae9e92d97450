/*
 * Attaches the main screen's seven views to a MainActivity. bind looks up each required view by id
 * in source and casts it into its field. It routes clicks on the error layout and the diagnosed
 * button to the activity's onClick. unbind nulls every bound field.
 */
package com.alnora.training.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.alnora.training.R;

public class MainActivity$$ViewBinder<T extends com.alnora.training.ui.MainActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // If any of these ids is missing from the layout, the lookup fails and binding stops at
        // that view.
        view = finder.findRequiredView(source, R.id.training_smartTab, "field 'viewPagerTab'");
        target.viewPagerTab = finder.castView(view, R.id.training_smartTab, "field 'viewPagerTab'");
        view = finder.findRequiredView(source, R.id.pager, "field 'mViewPager'");
        target.mViewPager = finder.castView(view, R.id.pager, "field 'mViewPager'");
        // The error layout is both a field and a click target, so tapping the error or empty state
        // reaches onClick, which retries.
        view = finder.findRequiredView(source, R.id.error_layout, "field 'mErrorLayout' and method 'onClick'");
        target.mErrorLayout = finder.castView(view, R.id.error_layout, "field 'mErrorLayout'");
        // The debouncing listener ignores a click that arrives right after another, so a retry
        // cannot be fired twice by a double tap.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.description, "field 'description'");
        target.description = finder.castView(view, R.id.description, "field 'description'");
        view = finder.findRequiredView(source, R.id.layout_teacher, "field 'layoutTeacher'");
        target.layoutTeacher = finder.castView(view, R.id.layout_teacher, "field 'layoutTeacher'");
        view = finder.findRequiredView(source, R.id.layout_student, "field 'layoutStudent'");
        target.layoutStudent = finder.castView(view, R.id.layout_student, "field 'layoutStudent'");
        // The diagnosed button is bound as a field so its visibility can be set by role, and it
        // also forwards clicks.
        view = finder.findRequiredView(source, R.id.study_diagnosed_btn, "field 'diagnosedBtn' and method 'onClick'");
        target.diagnosedBtn = finder.castView(view, R.id.study_diagnosed_btn, "field 'diagnosedBtn'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    /**
     * The fields are cleared in the same order they were bound; the click listeners stay on the
     * views.
     */
    @Override public void unbind(T target) {
        target.viewPagerTab = null;
        target.mViewPager = null;
        target.mErrorLayout = null;
        target.description = null;
        target.layoutTeacher = null;
        target.layoutStudent = null;
        target.diagnosedBtn = null;
    }
}
