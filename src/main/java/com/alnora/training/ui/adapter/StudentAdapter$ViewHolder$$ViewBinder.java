/*
 * Binds the seven views of a tutorial row to the holder by id, casting each to its field's type:
 * image, name, summary, next-action label, progress container, percentage label and progress bar.
 * findRequiredView fails, naming the quoted field, if the layout lacks a view, so
 * list_cell_student must contain all seven ids. Unbind sets every field back to null.
 */
package com.alnora.training.ui.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.alnora.training.R;

public class StudentAdapter$ViewHolder$$ViewBinder<T extends StudentAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.iv_image, "field 'image'");
    target.image = finder.castView(view, R.id.iv_image, "field 'image'");
    view = finder.findRequiredView(source, R.id.tv_name, "field 'name'");
    target.name = finder.castView(view, R.id.tv_name, "field 'name'");
    view = finder.findRequiredView(source, R.id.tv_summary, "field 'summary'");
    target.summary = finder.castView(view, R.id.tv_summary, "field 'summary'");
    view = finder.findRequiredView(source, R.id.tv_next, "field 'tvNext'");
    target.tvNext = finder.castView(view, R.id.tv_next, "field 'tvNext'");
    view = finder.findRequiredView(source, R.id.rl_progress, "field 'rlProgress'");
    target.rlProgress = finder.castView(view, R.id.rl_progress, "field 'rlProgress'");
    view = finder.findRequiredView(source, R.id.tv_complete_label, "field 'progressLabel'");
    target.progressLabel = finder.castView(view, R.id.tv_complete_label, "field 'progressLabel'");
    view = finder.findRequiredView(source, R.id.pb_progress, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.pb_progress, "field 'progressBar'");
  }

  /**
   * Clearing the fields means the holder no longer references the row's views.
   */
  @Override public void unbind(T target) {
    target.image = null;
    target.name = null;
    target.summary = null;
    target.tvNext = null;
    target.rlProgress = null;
    target.progressLabel = null;
    target.progressBar = null;
  }
}
