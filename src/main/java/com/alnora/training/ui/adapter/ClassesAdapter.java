/*
 * Shows one checkbox row per class, labelled with the class name, and keeps the check state in the
 * notification fragment rather than in the rows. Each bind reads isSelected for the row's class
 * id, and each user toggle writes back through setSelected, so reused row views stay in step with
 * that shared selection.
 */
package com.alnora.training.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.alnora.training.R;
import com.alnora.training.bean.RespClasses;
import com.alnora.training.ui.base.BaseListAdapter;
import com.alnora.training.ui.fragment.NotificationAddFragment;

public class ClassesAdapter extends BaseListAdapter<RespClasses.Class> {

    /**
     * Holds the selection state; getRealView consults it on every bind and every check change, so
     * this adapter keeps no selection of its own.
     */
    private NotificationAddFragment fragment;

    public ClassesAdapter() {
    }

    public ClassesAdapter(NotificationAddFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected android.view.View getRealView(int position, android.view.View convertView, android.view.ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater(parent.getContext()).inflate(R.layout.list_cell_class, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final RespClasses.Class item = items.get(position);

        holder.cbClass.setText(item.getClassname());
        // A new listener is built on each bind and captures this row's item. It is installed
        // before setChecked below, so the check change caused by reuse reports this row's class
        // id, not the previous row's, and only writes back the value just read.
        holder.cbClass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                fragment.setSelected(item.getClassid(), isChecked);
            }
        });
        // A recycled checkbox shows this row's selection, not the previous row's.
        holder.cbClass.setChecked(fragment.isSelected(item.getClassid()));

        return convertView;
    }

    @Override
    protected boolean isPaged() {
        return false;
    }

    static class ViewHolder {
        @Bind(R.id.class_checkbox)
        CheckBox cbClass;

        public ViewHolder(android.view.View view) {
            ButterKnife.bind(this, view);
        }
    }
}
