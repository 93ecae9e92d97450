/*
 * Lists tutorials with cover image, name and either learning progress or an activation prompt, and
 * handles each row's action label. Tapping the label routes by state. Unpublished tutorials get a
 * notice, and active ones open their units through PageNavigator. Inactive ones pass through a
 * confirm dialog and then an activation-code dialog before an ApiService request. A successful
 * activation sends a broadcast; this adapter's items are left unchanged.
 */
package com.alnora.training.ui.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.norvivel.core.services.http.JsonResponseHandler;
import com.norvivel.core.utils.DateUtils;
import com.norvivel.core.utils.DialogUtils;
import com.norvivel.core.utils.ImageUtils;
import com.alnora.training.AppContext;
import com.alnora.training.R;
import com.alnora.training.bean.RespIndex;
import com.alnora.training.bean.Result;
import com.alnora.training.service.ApiService;
import com.alnora.training.ui.PageNavigator;
import com.alnora.training.ui.base.BaseListAdapter;
import com.alnora.training.ui.fragment.StudentFragment;
import com.alnora.training.ui.widget.ContentWithSpaceEditText;

import java.util.Date;

/**
 * 学生Adapter
 * 
 */
public class StudentAdapter extends BaseListAdapter<RespIndex.Tutorial> {
	private StudentFragment fragment;
	
	public StudentAdapter() {
	}
	
	public StudentAdapter(StudentFragment fragment) {
		this.fragment = fragment;
	}
	@Override
	protected View getRealView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater(parent.getContext()).inflate(R.layout.list_cell_student, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final RespIndex.Tutorial tutorial = items.get(position);

		ImageUtils.loadImage(holder.image, tutorial.getPicture());
		holder.name.setText(tutorial.getName());
		holder.summary.setVisibility(View.GONE);
		// An isActive of 1 shows the progress block, with completed as both the bar value and the
		// label (60 gives bar 60 and "60%"). It picks the start label for 0 and the continue label
		// otherwise. Any other isActive hides the block and offers activation.
		if (tutorial.getIsActive() == 1) {
			if (tutorial.getCompleted() == 0) {
				holder.tvNext.setText("开始学习");
			} else {
				holder.tvNext.setText("继续学习");
			}
			holder.progressBar.setProgress(tutorial.getCompleted());
			holder.progressLabel.setText(tutorial.getCompleted() + "%");
			holder.rlProgress.setVisibility(View.VISIBLE);
		} else {
			holder.tvNext.setText("激活课程");
			holder.rlProgress.setVisibility(View.GONE);
		}
		// Both colors are set so a reused row does not keep the previous tutorial's gray.
		if (tutorial.getIsPublished()==0) {
			holder.name.setTextColor(parent.getContext().getResources().getColor(R.color.gray));
		}else{
			holder.name.setTextColor(parent.getContext().getResources().getColor(R.color.black));
		}
		// The listener is replaced on each bind and captures this row's final tutorial, so taps on
		// a reused view act on the current item.
		holder.tvNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTutorialClick(tutorial);
			}
		});
		return convertView;
	}

	public void onTutorialClick(final RespIndex.Tutorial tutorial) {
		// isPublished 0 is checked first, so an unpublished but active tutorial still only shows
		// the notice.
		if (tutorial.getIsPublished() == 0) {
			DialogUtils.showConfirmDialog(context, "即将上线,敬请期待", (DialogInterface.OnClickListener) null).show();
		} else if (tutorial.getIsActive() == 1) {
			PageNavigator.openUnit(context, tutorial.getId(), tutorial.getName());
		} else {
            // The message quotes, as year-month-day, the date that DateUtils.getYearOffset gives
            // for the current time with offset 1.
            String message = "现在激活教材，使用日期截止至" + DateUtils.format(DateUtils.getYearOffset(new Date(), 1).getTime(), "yyyy-MM-dd") +"，是否激活？";
			DialogUtils.showTwoButtonDialog(context, message, "立即激活", "暂不激活",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DialogUtils.forceDismiss(dialog);
							View view = LayoutInflater.from(context).inflate(R.layout.dialog_activate_no_option,
									null);
							final ContentWithSpaceEditText text = (ContentWithSpaceEditText) view
									.findViewById(R.id.et_activate_no);
							DialogUtils.showViewDialogWithCancel(context, view, "激活教程", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											DialogUtils.hideDialog(dialog);
											// A raw length of 0 reports a missing code. Otherwise
											// the text from getTextWithoutSplit must have exactly
											// 25 characters, so 24 or 26 are rejected. Both error
											// branches only mark and focus the field; forceDismiss
											// runs on the valid path alone.
											if (text.length() == 0) {
												text.setError("请输入激活码");
												text.requestFocus();
											} else if (text.getTextWithoutSplit().length() != 25) {
												text.setError("请输入正确的激活码");
												text.requestFocus();
											} else {
												// The code is read once and captured for the
												// request; the loading indicator shown next is
												// dismissed in onFinish.
												final String code = text.getTextWithoutSplit();
												DialogUtils.forceDismiss(dialog);
												showLoading(context);
												// activate tutorial
												ApiService.activateTutorial(
														tutorial.getId(),
														code,
														new JsonResponseHandler<Result>(Result.class) {
															@Override
															public void onSuccessObject(
																	int statusCode,
																	Result result) {
																// A null result counts as failure and shows the
																// fallback text; a non-OK result shows the server's
																// own message.
																if (result != null && result.OK()) {
																	AppContext.showToast("恭喜您,激活成功!");
																	context.sendBroadcast(new Intent("com.alnora.training.notify.view.refresh.tutorial.list"));
																} else {
																	AppContext.showToast(result != null ? result.getMsg() : "服务请求失败，请稍后重试.");
																}

															}

															@Override
															public void onError(String error) {
																AppContext.showToast("服务请求失败，请稍后重试.");

															}

															@Override
															public void onFinish() {
																dismissLoading();

															}
														});
											}

										}
									}, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											DialogUtils.forceDismiss(dialog);

										}
									}).show();
						}
					}).show();
		}
	}

	@Override
	protected boolean isPaged() {
		return false;
	}

	static class ViewHolder {
		@Bind(R.id.iv_image)
		ImageView image;
		@Bind(R.id.tv_summary)
		TextView summary;
		@Bind(R.id.tv_name)
		TextView name;
		@Bind(R.id.tv_next)
		TextView tvNext;
		@Bind(R.id.rl_progress)
		RelativeLayout rlProgress;
		@Bind(R.id.tv_complete_label)
		TextView progressLabel;
		@Bind(R.id.pb_progress)
		ProgressBar progressBar;

		public ViewHolder(View view) {
			ButterKnife.bind(this, view);
		}
	}
}
