/*
 * Lists tutorials by name only, one text row each, reusing row views through a holder stored in
 * the view's tag.
 */
package com.alnora.training.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.alnora.training.R;
import com.alnora.training.bean.RespIndex;
import com.alnora.training.ui.base.BaseListAdapter;

public class TutorialAdapter extends BaseListAdapter<RespIndex.Tutorial> {

	@Override
	protected View getRealView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A reused view keeps its holder in the tag. A null view, or one without a tag, is
		// inflated from list_cell_tutorial and given a new holder.
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater(parent.getContext()).inflate(R.layout.list_cell_tutorial, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final RespIndex.Tutorial item = items.get(position);

		holder.name.setText(item.getName());
		
		return convertView;
	}

	@Override
	protected boolean isPaged() {
		return false;
	}

	static class ViewHolder {
		@Bind(R.id.tv_name)
		TextView name;
	
		public ViewHolder(View view) {
			ButterKnife.bind(this, view);
		}
	}
}
