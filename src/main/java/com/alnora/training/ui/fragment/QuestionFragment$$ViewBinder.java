/*
 * Looks up the webview and error_layout views in the given source through ButterKnife's Finder,
 * which fails if either is absent. It casts them onto QuestionFragment's mWebView and
 * mEmptyLayout, and unbind clears both fields again.
 */
package com.alnora.training.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.alnora.training.R;

public class QuestionFragment$$ViewBinder<T extends QuestionFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webview, "field 'mWebView'");
    target.mWebView = finder.castView(view, R.id.webview, "field 'mWebView'");
    view = finder.findRequiredView(source, R.id.error_layout, "field 'mEmptyLayout'");
    target.mEmptyLayout = finder.castView(view, R.id.error_layout, "field 'mEmptyLayout'");
  }

  @Override public void unbind(T target) {
    target.mWebView = null;
    target.mEmptyLayout = null;
  }
}
