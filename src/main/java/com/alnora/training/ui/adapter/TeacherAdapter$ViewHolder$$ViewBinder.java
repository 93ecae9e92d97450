/*
 * Binds a class row's name, student-count label, percentage label and progress bar to the holder
 * by id, casting each view to its field's type. findRequiredView fails with the quoted field name
 * when the layout lacks one of these ids. Unbind nulls all four fields.
 */
package com.alnora.training.ui.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.alnora.training.R;

public class TeacherAdapter$ViewHolder$$ViewBinder<T extends TeacherAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_name, "field 'name'");
    target.name = finder.castView(view, R.id.tv_name, "field 'name'");
    view = finder.findRequiredView(source, R.id.tv_classNum, "field 'classNum'");
    target.classNum = finder.castView(view, R.id.tv_classNum, "field 'classNum'");
    view = finder.findRequiredView(source, R.id.tv_complete_label, "field 'progressLabel'");
    target.progressLabel = finder.castView(view, R.id.tv_complete_label, "field 'progressLabel'");
    view = finder.findRequiredView(source, R.id.pb_progress, "field 'progress'");
    target.progress = finder.castView(view, R.id.pb_progress, "field 'progress'");
  }

  @Override public void unbind(T target) {
    target.name = null;
    target.classNum = null;
    target.progressLabel = null;
    target.progress = null;
  }
}
