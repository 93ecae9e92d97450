/*
 * Connects MyInfoFragment's fields and click handling to the views inside the inflated layout.
 * bind looks up each view by id in source, casts it into the matching field on target, and gives
 * the avatar, the password button, the gender row and the email row a debouncing listener that
 * forwards to target.onClick. unbind sets the same nine fields back to null so the fragment stops
 * holding views after its layout is gone.
 */
package com.alnora.training.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.alnora.training.R;

public class MyInfoFragment$$ViewBinder<T extends com.alnora.training.ui.fragment.MyInfoFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The iv_avatar view is bound to a field and also gets a click handler, so the same view
    // object is used for both before view is reassigned below. findRequiredView reports a missing
    // view using the quoted description instead of returning null.
    view = finder.findRequiredView(source, R.id.iv_avatar, "field 'mUserFace' and method 'onClick'");
    target.mUserFace = finder.castView(view, R.id.iv_avatar, "field 'mUserFace'");
    // The debouncing listener drops a second tap that arrives before the first has been handled,
    // so one quick double tap reaches target.onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_school, "field 'mSchool'");
    target.mSchool = finder.castView(view, R.id.tv_school, "field 'mSchool'");
    view = finder.findRequiredView(source, R.id.tv_user_code, "field 'mUserCode'");
    target.mUserCode = finder.castView(view, R.id.tv_user_code, "field 'mUserCode'");
    view = finder.findRequiredView(source, R.id.tv_real_name, "field 'mRealName'");
    target.mRealName = finder.castView(view, R.id.tv_real_name, "field 'mRealName'");
    view = finder.findRequiredView(source, R.id.tv_gender, "field 'mGender'");
    target.mGender = finder.castView(view, R.id.tv_gender, "field 'mGender'");
    view = finder.findRequiredView(source, R.id.tv_mobile, "field 'mMobile'");
    target.mMobile = finder.castView(view, R.id.tv_mobile, "field 'mMobile'");
    view = finder.findRequiredView(source, R.id.tv_email, "field 'mEmail'");
    target.mEmail = finder.castView(view, R.id.tv_email, "field 'mEmail'");
    view = finder.findRequiredView(source, R.id.tv_grade, "field 'mGrade'");
    target.mGrade = finder.castView(view, R.id.tv_grade, "field 'mGrade'");
    view = finder.findRequiredView(source, R.id.error_layout, "field 'mErrorLayout'");
    target.mErrorLayout = finder.castView(view, R.id.error_layout, "field 'mErrorLayout'");
    // From here on, views are looked up only to attach a click listener; they are not stored on
    // target, so unbind has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.tv_upt_pwd_btn, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_gender, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_email, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  /**
   * Clears only the fields bind assigned. The click listeners stay on the views, which are dropped
   * along with the layout.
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
