/*
 * Finds the class_checkbox view in a row, casts it to the type of the holder's cbClass field and
 * stores it there. Unbind sets the field back to null so the holder drops the view.
 */
package com.alnora.training.ui.adapter;

import android.view.View;
import android.widget.CheckBox;

import butterknife.ButterKnife;

import com.alnora.training.R;

public class ClassesAdapter$ViewHolder$$ViewBinder<T extends ClassesAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.class_checkbox, "field 'cbClass'");
    target.cbClass = finder.castView(view, R.id.class_checkbox, "field 'cbClass'");
  }

  @Override public void unbind(T target) {
    target.cbClass = null;
  }
}
