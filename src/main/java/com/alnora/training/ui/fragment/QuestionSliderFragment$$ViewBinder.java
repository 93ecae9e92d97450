/*
 * Looks up the listview and tv_unit_name views in the given source through ButterKnife's Finder,
 * which fails if either is absent. It casts them onto QuestionSliderFragment's listView and
 * tvUnitName, and unbind clears both fields again.
 */
package com.alnora.training.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.alnora.training.R;

public class QuestionSliderFragment$$ViewBinder<T extends QuestionSliderFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.listview, "field 'listView'");
    target.listView = finder.castView(view, R.id.listview, "field 'listView'");
    view = finder.findRequiredView(source, R.id.tv_unit_name, "field 'tvUnitName'");
    target.tvUnitName = finder.castView(view, R.id.tv_unit_name, "field 'tvUnitName'");
  }

  @Override public void unbind(T target) {
    target.listView = null;
    target.tvUnitName = null;
  }
}
