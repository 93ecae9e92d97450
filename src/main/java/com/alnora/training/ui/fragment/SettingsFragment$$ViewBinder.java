/*
 * Binds a SettingsFragment to its layout. It assigns the three toggle buttons and the cache size,
 * logout and version labels to views looked up by ID in the source. Debounced clicks on the
 * feedback and check-update rows go to the fragment's onClick. The other rows of the settings page
 * are not wired here; the fragment attaches plain listeners to them, so only these two rows are
 * debounced. unbind nulls the six view fields but leaves both click listeners attached.
 */
package com.alnora.training.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.alnora.training.R;

public class SettingsFragment$$ViewBinder<T extends SettingsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tb_loading_img, "field 'mTbLoadImg'");
    target.mTbLoadImg = finder.castView(view, R.id.tb_loading_img, "field 'mTbLoadImg'");
    view = finder.findRequiredView(source, R.id.tv_cache_size, "field 'mTvCacheSize'");
    target.mTvCacheSize = finder.castView(view, R.id.tv_cache_size, "field 'mTvCacheSize'");
    // mTvExit is bound to setting_logout; this is a different view from btn_logout and rl_exit,
    // which the fragment handles itself.
    view = finder.findRequiredView(source, R.id.setting_logout, "field 'mTvExit'");
    target.mTvExit = finder.castView(view, R.id.setting_logout, "field 'mTvExit'");
    view = finder.findRequiredView(source, R.id.tb_double_click_exit, "field 'mTbDoubleClickExit'");
    target.mTbDoubleClickExit = finder.castView(view, R.id.tb_double_click_exit, "field 'mTbDoubleClickExit'");
    view = finder.findRequiredView(source, R.id.tb_notification, "field 'mTbNotification'");
    target.mTbNotification = finder.castView(view, R.id.tb_notification, "field 'mTbNotification'");
    view = finder.findRequiredView(source, R.id.tv_version, "field 'mTvVersionStatus'");
    target.mTvVersionStatus = finder.castView(view, R.id.tv_version, "field 'mTvVersionStatus'");
    // DebouncingOnClickListener ignores a click that comes right after another, so a quick double
    // tap on feedback opens the feedback page once.
    view = finder.findRequiredView(source, R.id.rl_feedback, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_check_update, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override public void unbind(T target) {
    target.mTbLoadImg = null;
    target.mTvCacheSize = null;
    target.mTvExit = null;
    target.mTbDoubleClickExit = null;
    target.mTbNotification = null;
    target.mTvVersionStatus = null;
  }
}
