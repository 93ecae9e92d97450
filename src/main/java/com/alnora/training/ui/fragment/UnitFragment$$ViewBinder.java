/*
 * Binds UnitFragment's views once the base binder has run. It looks up the required list view and
 * stores it in the target's field. It also attaches a debounced click listener to the error layout
 * that forwards to onClick. unbind calls the base unbind and then clears the list reference.
 */
package com.alnora.training.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.alnora.training.R;
import com.alnora.training.ui.base.BaseRefreshFragment$$ViewBinder;

public class UnitFragment$$ViewBinder<T extends UnitFragment> extends BaseRefreshFragment$$ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.listview, "field 'listview'");
    target.listview = finder.castView(view, R.id.listview, "field 'listview'");
    view = finder.findRequiredView(source, R.id.error_layout, "method 'onClick'");
    // The debouncing listener drops rapid repeat taps, so a burst of clicks on the error layout
    // triggers only one reload.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View v
      ) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind(T target) {
    super.unbind(target);

    target.listview = null;
  }
}
