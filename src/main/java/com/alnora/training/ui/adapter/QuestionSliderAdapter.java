/*
 * Flattens a list of units into one list of header rows and section rows and draws them,
 * highlighting one selected section and marking submitted ones. setSliderData fills the list: it
 * replaces all items and then refreshes the view.
 */
package com.alnora.training.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnora.training.R;
import com.alnora.training.bean.RespQuestion;
import com.alnora.training.bean.RespUnitSlider;
import com.alnora.training.ui.base.BaseListAdapter;

import java.util.ArrayList;

public class QuestionSliderAdapter extends BaseListAdapter<RespUnitSlider> {

    public void setSliderData(ArrayList<RespUnitSlider> dataList,
                              int selectIndex) {
        items.clear();
        // Sections are counted across all units, not per unit, so selectIndex addresses sections
        // globally. For units with 2 and 3 sections, selectIndex 3 checks the second section of
        // the second unit, which sits at list position 5 after the two headers. A negative
        // selectIndex checks none.
        int sectionIndex = 0;
        for (RespUnitSlider slider : dataList) {
            items.add(new RespUnitSlider(true, slider.getId(),
                    slider.getName(), 0, null, null, false, false));
            for (RespQuestion.Section item : slider.getSections()) {
                boolean isChecked = false;
                if (selectIndex >= 0 && selectIndex == sectionIndex) {
                    isChecked = true;
                }
                items.add(new RespUnitSlider(false, slider.getId(), item
                        .getName(), sectionIndex, item.getId(), item.getName(),
                        item.isSubmitted(), isChecked));
                sectionIndex++;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    protected View getRealView(int position, View v, ViewGroup parent) {

        RespUnitSlider slider = items.get(position);
        if (slider.isGroup()) {
            // A fresh view is inflated on every call and the recycled v is ignored, so the white
            // text color set below never leaks into another row.
            v = inflater(parent.getContext()).inflate(
                    R.layout.list_cell_question_slider_group, null);
        } else {
            v = inflater(parent.getContext()).inflate(
                    R.layout.list_cell_question_slider_item, null);
            // background
            LinearLayout linItem = (LinearLayout) v
                    .findViewById(R.id.ll_slider_item);
            linItem.setSelected(slider.isChecked());
        }

        // text
        TextView text = (TextView) v.findViewById(R.id.tv_name);
        text.setText(slider.getName());
        if (slider.isChecked()) {
            text.setTextColor(context.getResources().getColor(R.color.white));
        } else if (slider.isSubmitted()) {
            text.setSelected(true);
        } else {
            text.setSelected(false);
        }
        return v;
    }

    @Override
    protected boolean isPaged() {
        return false;
    }

}
