/*
 * Connects DiagnosisFragment's WebView and error layout to the views with ids webview and
 * error_layout in the bound view tree, failing with the field name when either is missing, and
 * clears both fields again on unbind.
 */
package com.alnora.training.ui.fragment;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

import com.alnora.training.R;
import com.alnora.training.ui.widget.EmptyLayout;

public class DiagnosisFragment$$ViewBinder<T extends com.alnora.training.ui.fragment.DiagnosisFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.mWebView = finder.castView((View) finder.findRequiredView(source, R.id.webview, "field 'mWebView'"), R.id.webview, "field 'mWebView'");
    target.mEmptyLayout = finder.castView((View) finder.findRequiredView(source, R.id.error_layout, "field 'mEmptyLayout'"), R.id.error_layout, "field 'mEmptyLayout'");
  }

  /**
   * Clearing the fields drops the fragment's references to the old view tree.
   */
  @Override public void unbind(T target) {
    target.mWebView = null;
    target.mEmptyLayout = null;
  }
}
