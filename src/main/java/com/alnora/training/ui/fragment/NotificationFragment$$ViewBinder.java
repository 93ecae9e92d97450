/*
 * Builds on the base refresh binder: super.bind binds the base class's views first, then the list
 * view is stored and error-layout taps go through a debouncing listener to onClick, which reloads
 * the list. unbind clears the base fields, then the list view.
 */
package com.alnora.training.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.alnora.training.R;
import com.alnora.training.ui.base.BaseRefreshFragment$$ViewBinder;

public class NotificationFragment$$ViewBinder<T extends NotificationFragment> extends BaseRefreshFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.listview, "field 'listview'");
    target.listview = finder.castView(view, R.id.listview, "field 'listview'");
    view = finder.findRequiredView(source, R.id.error_layout, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.listview = null;
  }
}
