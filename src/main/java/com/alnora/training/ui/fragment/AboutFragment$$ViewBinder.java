/*
 * Looks up the version and HTML text views in the bound view tree and assigns them to
 * AboutFragment's fields, failing with the field name when a required view is missing; unbind sets
 * both fields back to null.
 */
package com.alnora.training.ui.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.alnora.training.R;

public class AboutFragment$$ViewBinder<T extends com.alnora.training.ui.fragment.AboutFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.mTvVersionName = finder.castView((View) finder.findRequiredView(source, R.id.tv_version_name, "field 'mTvVersionName'"), R.id.tv_version_name, "field 'mTvVersionName'");
    target.tv_html = finder.castView((View) finder.findRequiredView(source, R.id.tv_html, "field 'tv_html'"), R.id.tv_html, "field 'tv_html'");
  }

  @Override public void unbind(T target) {
    target.mTvVersionName = null;
    target.tv_html = null;
  }
}
