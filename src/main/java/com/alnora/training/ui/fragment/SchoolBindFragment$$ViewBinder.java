/*
 * Binds a SchoolBindFragment to its layout. It looks up the school label and the user code and
 * real name inputs by ID in the given source and assigns them to the fragment's fields. It also
 * routes debounced clicks on the submit button to the fragment's onClick. unbind clears only the
 * three view fields, so the listener on the submit button stays attached to that view.
 */
package com.alnora.training.ui.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.alnora.training.R;

public class SchoolBindFragment$$ViewBinder<T extends SchoolBindFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_school, "field 'tvSchool'");
    target.tvSchool = finder.castView(view, R.id.tv_school, "field 'tvSchool'");
    view = finder.findRequiredView(source, R.id.et_userCode, "field 'metUserCode'");
    target.metUserCode = finder.castView(view, R.id.et_userCode, "field 'metUserCode'");
    view = finder.findRequiredView(source, R.id.et_realName, "field 'metRealName'");
    target.metRealName = finder.castView(view, R.id.et_realName, "field 'metRealName'");
    // findRequiredView is used for the button as well as the fields, so a layout without
    // btn_submit fails at bind time instead of leaving the button without a handler.
    view = finder.findRequiredView(source, R.id.btn_submit, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override public void unbind(T target) {
    target.tvSchool = null;
    target.metUserCode = null;
    target.metRealName = null;
  }
}
