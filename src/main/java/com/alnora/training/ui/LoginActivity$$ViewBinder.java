/*
 * Attaches the login screen's views to a LoginActivity. bind looks up each required view by id in
 * source and casts it into the matching field. It also routes clicks on the password switch, login
 * button, register link and find-password link to the activity's single onClick. unbind later
 * clears the three field references.
 */
package com.alnora.training.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.alnora.training.R;

public class LoginActivity$$ViewBinder<T extends com.alnora.training.ui.LoginActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The description string names the field or method the view is for, so a missing id can be
        // reported clearly when the lookup fails.
        view = finder.findRequiredView(source, R.id.et_username, "field 'mEtUserName'");
        target.mEtUserName = finder.castView(view, R.id.et_username, "field 'mEtUserName'");
        view = finder.findRequiredView(source, R.id.et_password, "field 'mEtPassword'");
        target.mEtPassword = finder.castView(view, R.id.et_password, "field 'mEtPassword'");
        view = finder.findRequiredView(source, R.id.pwd_switch, "field 'switchButton' and method 'onClick'");
        target.switchButton = finder.castView(view, R.id.pwd_switch, "field 'switchButton'");
        // The debouncing listener drops a click that arrives right after another, so a fast double
        // tap does not run onClick twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        // The login button and the two links are only click targets and no field holds them, so
        // unbind has nothing to clear for them.
        view = finder.findRequiredView(source, R.id.btn_login, "method 'onClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.tv_register, "method 'onClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.tv_findPwd, "method 'onClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    /**
     * Only the fields assigned in bind are nulled; the click listeners stay attached to their
     * views.
     */
    @Override public void unbind(T target) {
        target.mEtUserName = null;
        target.mEtPassword = null;
        target.switchButton = null;
    }
}
