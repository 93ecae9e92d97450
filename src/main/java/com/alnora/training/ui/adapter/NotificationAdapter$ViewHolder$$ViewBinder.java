/*
 * Finds the title, creation-time and new-marker views of a notification row by id and casts each
 * to its holder field's type. findRequiredView fails, naming the quoted field, if the layout lacks
 * one of them. Unbind nulls all three fields.
 */
package com.alnora.training.ui.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.alnora.training.R;

public class NotificationAdapter$ViewHolder$$ViewBinder<T extends NotificationAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_title, "field 'title'");
    target.title = finder.castView(view, R.id.tv_title, "field 'title'");
    view = finder.findRequiredView(source, R.id.tv_create_time, "field 'time'");
    target.time = finder.castView(view, R.id.tv_create_time, "field 'time'");
    view = finder.findRequiredView(source, R.id.iv_new, "field 'newImg'");
    target.newImg = finder.castView(view, R.id.iv_new, "field 'newImg'");
  }

  @Override public void unbind(T target) {
    target.title = null;
    target.time = null;
    target.newImg = null;
  }
}
