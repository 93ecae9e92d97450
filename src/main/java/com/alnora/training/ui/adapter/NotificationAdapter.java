/*
 * Renders each notification as a row with its title, its creation time formatted as year-month-day
 * hours:minutes, and a marker image shown only for unread entries. Rows are reused through a
 * holder kept in the view's tag.
 */
package com.alnora.training.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.norvivel.core.utils.DateUtils;
import com.alnora.training.R;
import com.alnora.training.bean.RespNotification;
import com.alnora.training.ui.base.BaseListAdapter;

public class NotificationAdapter extends BaseListAdapter<RespNotification.Notification> {

	@Override
	protected View getRealView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A view without a tag has no holder yet, so it is inflated and bound fresh instead of
		// cast.
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater(parent.getContext()).inflate(R.layout.list_cell_notification, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RespNotification.Notification notification = items.get(position);
		holder.title.setText(notification.getTitle());
		holder.time.setText(DateUtils.format(notification.getCreateTime(), "yyyy-MM-dd HH:mm"));
		// Both branches set visibility because a reused row may still carry the previous
		// notification's state. Only an unread value of exactly 1 shows the marker, so 0 or 2 hide
		// it.
		if (notification.getUnread()==1) {
			holder.newImg.setVisibility(View.VISIBLE);
		}else{
			holder.newImg.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	protected boolean isPaged() {
		return false;
	}

	static class ViewHolder {
		@Bind(R.id.tv_title)
		TextView title;
		@Bind(R.id.tv_create_time)
		TextView time;
		@Bind(R.id.iv_new)
		ImageView newImg;

		public ViewHolder(View view) {
			ButterKnife.bind(this, view);
		}
	}
}
