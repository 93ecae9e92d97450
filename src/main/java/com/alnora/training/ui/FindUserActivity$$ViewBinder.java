/*
 * Binds FindUserActivity's annotated view fields. bind looks up each id in the source, casts the
 * view to the field's type and assigns it, then wires the password switch to the activity's
 * onClick. unbind clears the same six fields. bind must run after the layout is set, because
 * findRequiredView fails on a missing id, reporting the field description passed in.
 */
package com.alnora.training.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.alnora.training.R;

public class FindUserActivity$$ViewBinder<T extends FindUserActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.et_username, "field 'mEtUsername'");
    target.mEtUsername = finder.castView(view, R.id.et_username, "field 'mEtUsername'");
    view = finder.findRequiredView(source, R.id.et_validCode, "field 'mEtValidCode'");
    target.mEtValidCode = finder.castView(view, R.id.et_validCode, "field 'mEtValidCode'");
    view = finder.findRequiredView(source, R.id.et_password, "field 'mEtPassword'");
    target.mEtPassword = finder.castView(view, R.id.et_password, "field 'mEtPassword'");
    view = finder.findRequiredView(source, R.id.btn_get_vcode, "field 'getValidBtn'");
    target.getValidBtn = finder.castView(view, R.id.btn_get_vcode, "field 'getValidBtn'");
    view = finder.findRequiredView(source, R.id.btn_uptUserPwd, "field 'uptUserPwdBtn'");
    target.uptUserPwdBtn = finder.castView(view, R.id.btn_uptUserPwd, "field 'uptUserPwdBtn'");
    view = finder.findRequiredView(source, R.id.pwd_switch, "field 'switchButton' and method 'onClick'");
    target.switchButton = finder.castView(view, R.id.pwd_switch, "field 'switchButton'");
    // Only the switch gets a click listener here; the other two buttons are wired in the
    // activity's onPrepare. The debouncing listener filters out a rapid repeat click.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Nulling the fields drops the activity's references to the views. The switch's click listener
    // stays attached to the view.
    target.mEtUsername = null;
    target.mEtValidCode = null;
    target.mEtPassword = null;
    target.getValidBtn = null;
    target.uptUserPwdBtn = null;
    target.switchButton = null;
  }
}
