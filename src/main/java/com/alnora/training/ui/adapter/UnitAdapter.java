/*
 * Shows each unit as a row with its picture, name and completion, reusing row views through a
 * holder kept in the view's tag.
 */
package com.alnora.training.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.norvivel.core.utils.ImageUtils;
import com.alnora.training.R;
import com.alnora.training.bean.RespUnit;
import com.alnora.training.ui.base.BaseListAdapter;

/**
 * 章节列表Adapter
 * 
 */
public class UnitAdapter extends BaseListAdapter<RespUnit.Unit> {

	@Override
	protected View getRealView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A view without a tag holds no holder, so it is inflated fresh and bound.
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater(parent.getContext()).inflate(R.layout.list_cell_unit, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RespUnit.Unit item = items.get(position);

		// The image is requested on every bind, so a reused row is handed this unit's picture
		// rather than keeping the previous one.
		ImageUtils.loadImage(holder.image, item.getPicture());
		holder.name.setText(item.getName());
		// getCompleted drives both the bar and the text, so 40 gives bar progress 40 and the label
		// "40%".
		holder.progress.setProgress(item.getCompleted());
		holder.progressLabel.setText(item.getCompleted() + "%");
		return convertView;
	}

	@Override
	protected boolean isPaged() {
		return false;
	}

	static class ViewHolder {
		@Bind(R.id.iv_image)
		ImageView image;
		@Bind(R.id.tv_name)
		TextView name;
		
		@Bind(R.id.tv_complete_label)
		TextView progressLabel;
		@Bind(R.id.pb_progress)
		ProgressBar progress;

		public ViewHolder(View view) {
			ButterKnife.bind(this, view);
		}
	}
}
