/*
 * Finds the tv_name view in a tutorial row, casts it to the type of the holder's name field and
 * stores it. Unbind sets that field back to null.
 */
package com.alnora.training.ui.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.alnora.training.R;

public class TutorialAdapter$ViewHolder$$ViewBinder<T extends TutorialAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_name, "field 'name'");
    target.name = finder.castView(view, R.id.tv_name, "field 'name'");
  }

  @Override public void unbind(T target) {
    target.name = null;
  }
}
