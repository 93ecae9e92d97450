/*
 * Binds FeedBackFragment to its inflated layout. bind looks up each required view by id and casts
 * it into the matching fragment field. For clickable views it also attaches a debouncing click
 * listener that forwards to the fragment's single onClick method. unbind clears every field bind
 * assigned, so the fragment holds no view references afterwards.
 */
package com.alnora.training.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.alnora.training.R;

public class FeedBackFragment$$ViewBinder<T extends FeedBackFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails instead of returning null when the id is absent, so a layout missing
    // any of these ids stops binding here; the description string names the field or method in
    // that failure.
    view = finder.findRequiredView(source, R.id.tv_type1, "field 'mType1' and method 'onClick'");
    target.mType1 = finder.castView(view, R.id.tv_type1, "field 'mType1'");
    // Every clickable view forwards to the same onClick target, so the fragment must tell them
    // apart by view id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_type2, "field 'mType2' and method 'onClick'");
    target.mType2 = finder.castView(view, R.id.tv_type2, "field 'mType2'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_type3, "field 'mType3' and method 'onClick'");
    target.mType3 = finder.castView(view, R.id.tv_type3, "field 'mType3'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The two input fields are bound without listeners; they only supply text.
    target.mEtContent = finder.castView(finder.findRequiredView(source, R.id.et_feedback, "field 'mEtContent'"), R.id.et_feedback, "field 'mEtContent'");
    target.mEtContact = finder.castView(finder.findRequiredView(source, R.id.et_contact, "field 'mEtContact'"), R.id.et_contact, "field 'mEtContact'");
    view = finder.findRequiredView(source, R.id.iv_upload1, "field 'mUpload1' and method 'onClick'");
    target.mUpload1 = finder.castView(view, R.id.iv_upload1, "field 'mUpload1'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.iv_upload2, "field 'mUpload2' and method 'onClick'");
    target.mUpload2 = finder.castView(view, R.id.iv_upload2, "field 'mUpload2'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.iv_upload3, "field 'mUpload3' and method 'onClick'");
    target.mUpload3 = finder.castView(view, R.id.iv_upload3, "field 'mUpload3'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The submit button gets a listener but no field, so the fragment never references it directly
    // and unbind has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.btn_submit, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  /**
   * Only the field references are nulled; listeners already set on the views are left in place.
   */
  @Override public void unbind(T target) {
    target.mType1 = null;
    target.mType2 = null;
    target.mType3 = null;
    target.mEtContent = null;
    target.mEtContact = null;
    target.mUpload1 = null;
    target.mUpload2 = null;
    target.mUpload3 = null;
  }
}
