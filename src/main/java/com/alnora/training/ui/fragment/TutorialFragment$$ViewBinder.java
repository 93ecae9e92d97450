/*
 * Binds the TutorialFragment's views after the base binder has run. It stores the required list
 * view in the fragment's listview field and sends clicks on the error layout through a debouncing
 * listener to the fragment's onClick. Unbinding clears that list view reference after the base
 * unbind.
 */
package com.alnora.training.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.alnora.training.R;
import com.alnora.training.ui.base.BaseRefreshFragment$$ViewBinder;

public class TutorialFragment$$ViewBinder<T extends TutorialFragment> extends BaseRefreshFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.listview, "field 'listview'");
    target.listview = finder.castView(view, R.id.listview, "field 'listview'");
    // ButterKnife throws if error_layout is missing from the layout.
    view = finder.findRequiredView(source, R.id.error_layout, "method 'onClick'");
    ((View) view).setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override public void unbind(T target) {
    super.unbind(target);
    target.listview = null;
  }
}
