/*
 * A circular image view for a user's avatar. setAvatarUrl shows a bundled default image for an
 * empty or placeholder URL. Otherwise it loads the URL through Glide with a time-stamp query and
 * both caches turned off, so each call fetches the image anew. The static helpers rewrite the size
 * suffix inside an avatar URL.
 */
package com.alnora.training.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvivel.core.utils.StringUtils;
import com.alnora.training.R;

/**
 * 扩展CircleImageView 增加头像显示规则控制
 */
public class AvatarView extends CircleImageView {
	/** 尺寸100的URL后缀 */
	public final static String SUFFIX_100 = "_100";
	
	/** 尺寸200的URL后缀 */
	public final static String SUFFIX_200 = "_200";
	
	/** 尺寸后缀的检测正则 */
	public final static String SIZE_SUFFIX_PATTERN = "_[0-9]{1,3}";

	private String userName;
	private Long userId;
	private Activity activity;

	public AvatarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Setup is skipped in layout edit mode, so the Activity cast in setupView is not reached
		// there.
		if (!isInEditMode()) {
			setupView(context);
		}
	}

	public AvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			setupView(context);
		}
	}

	public AvatarView(Context context) {
		super(context);
		if (!isInEditMode()) {
			setupView(context);
		}
	}

	private void setupView(Context ctx) {
		// Outside edit mode the view must be given an Activity context, or this cast throws.
		this.activity = (Activity) ctx;
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (userId == null) {
					return;
				} else {
					Bundle args = new Bundle();
					args.putLong("id", userId);
				}

			}
		});
	}

	public void setUser(Long userId, String userName) {
		this.userId = userId;
		this.userName = userName;
	}

	public void setUserInfo(Long userId) {
		setUser(userId, null);
	}

	public void setAvatarUrl(String url) {
		// The literal "user.face" is treated the same as an empty URL.
		if (StringUtils.isEmpty(url)
				|| StringUtils.equals("user.face", url)) {
			setImageResource(R.drawable.widget_dface);
		} else {
			
			// 追加时间戳参数，避免使用缓存的图片
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(url);
			stringBuilder.append("?p=");
			stringBuilder.append(System.currentTimeMillis());
			url = stringBuilder.toString();
		    Glide.with(activity)
			    .load(url)
			    .skipMemoryCache(true)
			    .diskCacheStrategy(DiskCacheStrategy.NONE)
			    .into(this);
		}
	}


	/**
	 * 返回原始尺寸的URL
	 */
	public static String identity(String url) {
		return url;
	}

	public static String toSize100Url(String url) {
		if (url == null)
			return "";
		// This replaces every underscore followed by one to three digits, so "a_200.jpg" becomes
		// "a_100.jpg". A URL with no such suffix comes back unchanged, and null gives an empty
		// string.
		return url.replaceAll(SIZE_SUFFIX_PATTERN, SUFFIX_100);
	}

	public static String toSize200Url(String url) {
		if (url == null)
			return "";
		return url.replaceAll(SIZE_SUFFIX_PATTERN, SUFFIX_200);
	}
}
