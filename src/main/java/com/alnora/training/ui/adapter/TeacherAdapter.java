/*
 * Shows each class as a row with its name, student count and progress, reusing rows through a
 * holder kept in the view's tag.
 */
package com.alnora.training.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.alnora.training.R;
import com.alnora.training.bean.RespClasses;
import com.alnora.training.ui.base.BaseListAdapter;

public class TeacherAdapter extends BaseListAdapter<RespClasses.Class> {

	@Override
	protected View getRealView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A view with no tag carries no holder, so it is inflated and bound afresh instead of
		// cast.
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater(parent.getContext()).inflate(R.layout.list_cell_teacher_index, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RespClasses.Class item = items.get(position);

		holder.name.setText(item.getClassname());
		holder.classNum.setText(item.getStudentNum() + "人");
		// getProgress feeds both the bar and the text, so a value of 75 gives bar progress 75 and
		// the label "75%".
		holder.progress.setProgress(item.getProgress());
		holder.progressLabel.setText(item.getProgress() + "%");
		return convertView;
	}

	@Override
	protected boolean isPaged() {
		return false;
	}

	static class ViewHolder {
		@Bind(R.id.tv_name)
		TextView name;
		@Bind(R.id.tv_classNum)
		TextView classNum;
		@Bind(R.id.tv_complete_label)
		TextView progressLabel;
		@Bind(R.id.pb_progress)
		ProgressBar progress;

		public ViewHolder(View view) {
			ButterKnife.bind(this, view);
		}
	}
}
