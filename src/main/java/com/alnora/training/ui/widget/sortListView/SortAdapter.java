/*
 * Adapts a list of SortModel to rows that have a letter header above a name. getView reuses row
 * views through a ViewHolder stored as the tag. It shows the header only on the first item of each
 * letter group, found by pairing getSectionForPosition with getPositionForSection. The list must
 * be sorted so each letter's items are adjacent; otherwise later items of a split group get no
 * header.
 */
package com.alnora.training.ui.widget.sortListView;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 按首字母分组的列表适配器：每组第一项上方显示字母标题。
 */
public class SortAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Held by reference, not copied; updateListView swaps it and then notifies the attached list
     * view.
     */
    private List<SortModel> list;

    public SortAdapter(Context context, List<SortModel> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * 数据变化时更新列表
     */
    public void updateListView(List<SortModel> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = createItemView(holder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SortModel model = list.get(position);
        // The first item of a letter group carries the letter header.
        int section = getSectionForPosition(position);
        // E.g. with letters A, A, B: position 1 has section 'A', whose first position is 0, so its
        // header is hidden; position 2 is the first 'B' and shows "B".
        if (position == getPositionForSection(section)) {
            holder.letter.setVisibility(View.VISIBLE);
            holder.letter.setText(model.getSortLetters());
        } else {
            // GONE rather than INVISIBLE, so a recycled view that showed a header earlier now
            // takes no space for it.
            holder.letter.setVisibility(View.GONE);
        }
        holder.name.setText(model.getName());
        return convertView;
    }

    private View createItemView(ViewHolder holder) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);

        holder.letter = new TextView(context);
        holder.letter.setBackgroundColor(Color.parseColor("#E0E0E0"));
        holder.letter.setTextColor(Color.parseColor("#454545"));
        holder.letter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        holder.letter.setPadding(dp(10), dp(4), dp(10), dp(4));
        item.addView(holder.letter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        holder.name = new TextView(context);
        holder.name.setTextColor(Color.parseColor("#336598"));
        holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        holder.name.setGravity(Gravity.CENTER_VERTICAL);
        holder.name.setPadding(dp(10), dp(12), dp(10), dp(12));
        item.addView(holder.name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return item;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * 该位置所在分组的首字母（char值）
     */
    public int getSectionForPosition(int position) {
        // Sort letters must be non-null and non-empty; the int is the char code of their first
        // character.
        return list.get(position).getSortLetters().charAt(0);
    }

    /**
     * 首字母为section的第一项的位置，没有则为-1
     */
    public int getPositionForSection(int section) {
        // A linear scan on every call, so each getView costs time in proportion to the list
        // length; the first match wins, and a section with no items gives -1.
        for (int i = 0; i < getCount(); i++) {
            char firstChar = list.get(i).getSortLetters().toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    private static class ViewHolder {
        TextView letter;
        TextView name;
    }
}
