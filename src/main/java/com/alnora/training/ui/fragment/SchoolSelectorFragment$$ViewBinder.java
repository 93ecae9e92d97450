/*
 * Binds a SchoolSelectorFragment to its layout: the list view, the side letter bar, the letter
 * overlay text and the filter input are looked up by ID in the source and assigned to the
 * fragment's fields. No clicks are wired here because the fragment registers its own listeners.
 * unbind nulls all four fields.
 */
package com.alnora.training.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.alnora.training.R;

public class SchoolSelectorFragment$$ViewBinder<T extends SchoolSelectorFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.sortlistview, "field 'sortListView'");
    target.sortListView = finder.castView(view, R.id.sortlistview, "field 'sortListView'");
    view = finder.findRequiredView(source, R.id.sortlistview_sidrbar, "field 'sideBar'");
    target.sideBar = finder.castView(view, R.id.sortlistview_sidrbar, "field 'sideBar'");
    view = finder.findRequiredView(source, R.id.sortlistview_dialog, "field 'dialog'");
    target.dialog = finder.castView(view, R.id.sortlistview_dialog, "field 'dialog'");
    view = finder.findRequiredView(source, R.id.sortlistview_filter_edit, "field 'mClearEditText'");
    target.mClearEditText = finder.castView(view, R.id.sortlistview_filter_edit, "field 'mClearEditText'");
  }

  @Override public void unbind(T target) {
    target.sortListView = null;
    target.sideBar = null;
    target.dialog = null;
    target.mClearEditText = null;
  }
}
