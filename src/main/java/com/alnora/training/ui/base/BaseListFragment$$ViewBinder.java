/*
 * Binds and unbinds BaseListFragment's three views for ButterKnife. bind looks up each id as
 * optional, so a missing view leaves the field null instead of failing, and castView assigns it to
 * the typed field. unbind sets all three fields back to null.
 */
package com.alnora.training.ui.base;

import android.view.View;

import butterknife.ButterKnife;

import com.alnora.training.R;

public class BaseListFragment$$ViewBinder<T extends BaseListFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.swiperefreshlayout, null);
    target.mSwipeRefreshLayout = finder.castView(view, R.id.swiperefreshlayout, "field 'mSwipeRefreshLayout'");
    view = finder.findOptionalView(source, R.id.listview, null);
    target.mListView = finder.castView(view, R.id.listview, "field 'mListView'");
    view = finder.findOptionalView(source, R.id.error_layout, null);
    target.mErrorLayout = finder.castView(view, R.id.error_layout, "field 'mErrorLayout'");
  }

  @Override public void unbind(T target) {
    target.mSwipeRefreshLayout = null;
    target.mListView = null;
    target.mErrorLayout = null;
  }
}
