/*
 * Binds the detail screen's web view and error layout by id into the fragment's fields and clears
 * both on unbind; the fragment's releaseWebView also nulls mWebView, and the request callbacks
 * test that field.
 */
package com.alnora.training.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.alnora.training.R;

public class NotificationDetailFragment$$ViewBinder<T extends NotificationDetailFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.notification_webview, "field 'mWebView'");
    target.mWebView = finder.castView(view, R.id.notification_webview, "field 'mWebView'");
    view = finder.findRequiredView(source, R.id.error_layout, "field 'mErrorLayout'");
    target.mErrorLayout = finder.castView(view, R.id.error_layout, "field 'mErrorLayout'");
  }

  @Override public void unbind(T target) {
    target.mWebView = null;
    target.mErrorLayout = null;
  }
}
