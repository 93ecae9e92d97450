/*
 * Fills BrowserFragment's WebView, three bar buttons, bottom bar layout and progress wheel from
 * the bound view tree. Each lookup is required, so a layout lacking any of the six ids fails at
 * bind time with a message naming the field. castView converts the found view to the field's
 * declared type. unbind nulls all six, so the fragment keeps no references to the old views.
 */
package com.alnora.training.ui.fragment;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.alnora.training.R;
import com.alnora.training.ui.widget.ProgressWheel;

public class BrowserFragment$$ViewBinder<T extends com.alnora.training.ui.fragment.BrowserFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.mWebView = finder.castView((View) finder.findRequiredView(source, R.id.webview, "field 'mWebView'"), R.id.webview, "field 'mWebView'");
    target.mImgForward = finder.castView((View) finder.findRequiredView(source, R.id.browser_forward, "field 'mImgForward'"), R.id.browser_forward, "field 'mImgForward'");
    target.mImgRefresh = finder.castView((View) finder.findRequiredView(source, R.id.browser_refresh, "field 'mImgRefresh'"), R.id.browser_refresh, "field 'mImgRefresh'");
    target.mImgSystemBrowser = finder.castView((View) finder.findRequiredView(source, R.id.browser_system_browser, "field 'mImgSystemBrowser'"), R.id.browser_system_browser, "field 'mImgSystemBrowser'");
    target.mLayoutBottom = finder.castView((View) finder.findRequiredView(source, R.id.browser_bottom, "field 'mLayoutBottom'"), R.id.browser_bottom, "field 'mLayoutBottom'");
    target.mProgress = finder.castView((View) finder.findRequiredView(source, R.id.progress, "field 'mProgress'"), R.id.progress, "field 'mProgress'");
  }

  /**
   * Must mirror bind: any field added there needs clearing here as well.
   */
  @Override public void unbind(T target) {
    target.mWebView = null;
    target.mImgForward = null;
    target.mImgRefresh = null;
    target.mImgSystemBrowser = null;
    target.mLayoutBottom = null;
    target.mProgress = null;
  }
}
