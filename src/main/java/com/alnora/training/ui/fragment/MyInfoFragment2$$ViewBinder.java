/*
 * Connects the views in MyInfoFragment2's layout to its fields and its click handler. bind looks
 * up each required view by ID in source, casts it into the matching target field, and gives the
 * avatar plus three other views a listener that forwards to target.onClick. unbind clears the nine
 * view fields again. The description strings only appear in the error raised when a required view
 * is missing or has the wrong type.
 */
package com.alnora.training.ui.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.alnora.training.R;
import com.alnora.training.ui.widget.AvatarView;
import com.alnora.training.ui.widget.EmptyLayout;

public class MyInfoFragment2$$ViewBinder<T extends MyInfoFragment2> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The avatar view is both stored in mUserFace and made clickable, so one lookup serves both
    // purposes.
    view = finder.findRequiredView(source, R.id.iv_avatar, "field 'mUserFace' and method 'onClick'");
    target.mUserFace = finder.castView(view, R.id.iv_avatar, "field 'mUserFace'");
    // DebouncingOnClickListener drops a click that arrives right after a previous one, so a quick
    // double tap does not open the same dialog twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mSchool = finder.castView(finder.findRequiredView(source, R.id.tv_school, "field 'mSchool'"), R.id.tv_school, "field 'mSchool'");
    target.mUserCode = finder.castView(finder.findRequiredView(source, R.id.tv_user_code, "field 'mUserCode'"), R.id.tv_user_code, "field 'mUserCode'");
    target.mRealName = finder.castView(finder.findRequiredView(source, R.id.tv_real_name, "field 'mRealName'"), R.id.tv_real_name, "field 'mRealName'");
    target.mGender = finder.castView(finder.findRequiredView(source, R.id.tv_gender, "field 'mGender'"), R.id.tv_gender, "field 'mGender'");
    target.mMobile = finder.castView(finder.findRequiredView(source, R.id.tv_mobile, "field 'mMobile'"), R.id.tv_mobile, "field 'mMobile'");
    target.mEmail = finder.castView(finder.findRequiredView(source, R.id.tv_email, "field 'mEmail'"), R.id.tv_email, "field 'mEmail'");
    target.mGrade = finder.castView(finder.findRequiredView(source, R.id.tv_grade, "field 'mGrade'"), R.id.tv_grade, "field 'mGrade'");
    target.mErrorLayout = finder.castView(finder.findRequiredView(source, R.id.error_layout, "field 'mErrorLayout'"), R.id.error_layout, "field 'mErrorLayout'");
    // These three views are looked up only to attach the click forwarder. No field keeps them, so
    // unbind has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.tv_upt_pwd_btn, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_gender, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_email, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  /**
   * Nulls the same nine fields that bind sets, so the target stops holding references to the
   * views.
   */
  @Override public void unbind(T target) {
    target.mUserFace = null;
    target.mSchool = null;
    target.mUserCode = null;
    target.mRealName = null;
    target.mGender = null;
    target.mMobile = null;
    target.mEmail = null;
    target.mGrade = null;
    target.mErrorLayout = null;
  }
}
