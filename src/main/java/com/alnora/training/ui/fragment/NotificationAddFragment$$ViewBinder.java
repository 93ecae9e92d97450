/*
 * Wires the add-notification screen's views into the fragment. bind looks up each required view by
 * id in the source and casts it into the matching field, then sends submit-button taps through a
 * debouncing listener to the fragment's onClick. unbind nulls the same fields, so the fragment
 * holds no views after release.
 */
package com.alnora.training.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.alnora.training.R;

public class NotificationAddFragment$$ViewBinder<T extends NotificationAddFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.error_layout, "field 'mErrorLayout'");
    target.mErrorLayout = finder.castView(view, R.id.error_layout, "field 'mErrorLayout'");
    view = finder.findRequiredView(source, R.id.et_title, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.et_title, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.et_content, "field 'mContent'");
    target.mContent = finder.castView(view, R.id.et_content, "field 'mContent'");
    view = finder.findRequiredView(source, R.id.lv_classes, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.lv_classes, "field 'mListView'");
    // The button is not stored in a field; only its click listener is attached, so unbind has
    // nothing to clear for it.
    view = finder.findRequiredView(source, R.id.btn_submit, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override public void unbind(T target) {
    target.mErrorLayout = null;
    target.mTitle = null;
    target.mContent = null;
    target.mListView = null;
  }
}
