/*
 * Fills NotificationDetailActivity's web view and error layout from source by resource id, casting
 * each to its field type, and nulls both in unbind. A missing id makes findRequiredView fail with
 * the quoted field name.
 */
package com.alnora.training.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.alnora.training.R;

public class NotificationDetailActivity$$ViewBinder<T extends com.alnora.training.ui.NotificationDetailActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        target.mWebView = finder.castView((View) finder.findRequiredView(source, R.id.notification_webview, "field 'mWebView'"), R.id.notification_webview, "field 'mWebView'");
        target.mErrorLayout = finder.castView((View) finder.findRequiredView(source, R.id.error_layout, "field 'mErrorLayout'"), R.id.error_layout, "field 'mErrorLayout'");
    }

    @Override public void unbind(T target) {
        target.mWebView = null;
        target.mErrorLayout = null;
    }
}
