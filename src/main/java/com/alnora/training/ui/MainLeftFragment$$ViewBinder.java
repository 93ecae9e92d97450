/*
 * Copies views from an inflated layout into MainLeftFragment's annotated fields and clears them
 * again. bind resolves each view by its resource id within source, casting the profile widgets to
 * their field types and keeping the menu rows as plain View. unbind sets every field back to null
 * so the fragment stops referring to views it no longer shows. bind must run before any of these
 * fields is read.
 */
package com.alnora.training.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.alnora.training.R;

public class MainLeftFragment$$ViewBinder<T extends com.alnora.training.ui.MainLeftFragment> implements ButterKnife.ViewBinder<T> {
    /**
     * findRequiredView fails with an error naming the quoted field when the id is absent from
     * source, so a layout missing one of these ids cannot bind silently.
     */
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        target.tvName = finder.castView((View) finder.findRequiredView(source, R.id.tv_name, "field 'tvName'"), R.id.tv_name, "field 'tvName'");
        target.tvSchool = finder.castView((View) finder.findRequiredView(source, R.id.tv_school, "field 'tvSchool'"), R.id.tv_school, "field 'tvSchool'");
        target.tvSno = finder.castView((View) finder.findRequiredView(source, R.id.tv_sno, "field 'tvSno'"), R.id.tv_sno, "field 'tvSno'");
        target.ivAvater = finder.castView((View) finder.findRequiredView(source, R.id.iv_avatar, "field 'ivAvater'"), R.id.iv_avatar, "field 'ivAvater'");
        target.dot = finder.castView((View) finder.findRequiredView(source, R.id.notify_dot, "field 'dot'"), R.id.notify_dot, "field 'dot'");
        // Menu rows are declared as View fields, so they need no cast.
        target.mMenu_item_setting = finder.findRequiredView(source, R.id.menu_item_setting, "field 'mMenu_item_setting'");
        target.mMenu_item_message = finder.findRequiredView(source, R.id.menu_item_message, "field 'mMenu_item_message'");
        target.mMenu_item_qa = finder.findRequiredView(source, R.id.menu_item_qa, "field 'mMenu_item_qa'");
        target.mMenu_item_about = finder.findRequiredView(source, R.id.menu_item_about, "field 'mMenu_item_about'");
        target.mMenu_item_logout = finder.findRequiredView(source, R.id.menu_item_logout, "field 'mMenu_item_logout'");
        target.mMenu_item_feedback = finder.findRequiredView(source, R.id.menu_item_feedback, "field 'mMenu_item_feedback'");
    }

    @Override public void unbind(T target) {
        target.tvName = null;
        target.tvSchool = null;
        target.tvSno = null;
        target.ivAvater = null;
        target.dot = null;
        target.mMenu_item_setting = null;
        target.mMenu_item_message = null;
        target.mMenu_item_qa = null;
        target.mMenu_item_about = null;
        target.mMenu_item_logout = null;
        target.mMenu_item_feedback = null;
    }
}
