/*
 * Checks the server for a newer app version and walks the user through upgrading. checkVersion
 * sends the request, and the callback stores the result and calls promptUpdate. promptUpdate shows
 * an upgrade dialog when the returned version has a download URL. A manual check also shows a
 * loading dialog and reports "already latest" or a network error, while an automatic check stays
 * silent in those cases. A forced update offers only downloading through AppUpgradeService or
 * logging out. An optional update can be postponed by caching an ignore flag for one day.
 */
package com.alnora.training.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.norvivel.core.services.cache.CacheManager;
import com.norvivel.core.services.http.JsonResponseHandler;
import com.norvivel.core.utils.DialogUtils;
import com.norvivel.core.utils.StringUtils;
import com.alnora.training.AppContext;
import com.alnora.training.R;
import com.alnora.training.ServerConfig;
import com.alnora.training.bean.RespVersion;
import com.alnora.training.bean.Version;
import com.alnora.training.ui.PageNavigator;

public class VersionUpdater {

	/**
	 * When true, this check was started by the user: a progress dialog is shown, and both the "no
	 * update" and error outcomes get a message dialog.
	 */
	private boolean manualCheck = false;

	private ProgressDialog progressDialog;

	private RespVersion versionResponse;

	private Version version;

	private Context context;

	private JsonResponseHandler<RespVersion> versionCallback = new JsonResponseHandler<RespVersion>() {

		@Override
		public void onSuccessObject(int statusCode, RespVersion result) {
			onVersionSuccess(statusCode, result);
		}

		@Override
		public void onError(String msg) {
			// The loading dialog is dismissed on both success and error, so it never stays on
			// screen after the reply.
			dismissLoadingDialog();
			if (manualCheck)
				showNetworkErrorDialog();
		}

		public void onVersionSuccess(int statusCode, RespVersion result) {
			dismissLoadingDialog();
			// A reply that is not OK is dropped with no dialog, even on a manual check.
			if (result.OK()) {
				versionResponse = result;
				version = result.getRs();
				promptUpdate();
			}
		}
	};

	public VersionUpdater(Context context, boolean manualCheck) {
		this.context = context;
		this.manualCheck = manualCheck;
	}

	/**
	 * An update counts as available only when the server returned a version and its download URL
	 * is non-empty.
	 */
	public boolean hasNewVersion() {
		return version != null
				&& StringUtils.isNotEmpty(version.getDownloadUrl());
	}

	public void checkVersion() {
		if (manualCheck)
			showLoadingDialog();
		ApiService.checkUpdate(versionCallback);
	}

	private void promptUpdate() {
		if (hasNewVersion()) {
			showUpgradeDialog();
		} else {
			if (manualCheck)
				showLatestVersionDialog();
		}
	}

	private void showLoadingDialog() {
		// The progress dialog is created once and reused when checkVersion runs again on the same
		// instance.
		if (progressDialog == null) {
			progressDialog = DialogUtils.createProgressDialog(context,
					"正在获取新版本信息...");
		}
		progressDialog.show();
	}

	private void dismissLoadingDialog() {

		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	AlertDialog updateDialog = null;

	private void showUpgradeDialog() {
		if (version != null) {
			// getForce() == 1 selects the mandatory flow. Any other value gets the dismissable
			// dialog.
			if (version.getForce() == 1) {
				// 强制更新：拒绝则退出登录
				AlertDialog.Builder builder = DialogUtils.showUpgradeExitDialog(
						this.context, version.getReleaseNote(),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										VersionUpdater.this.context,
										AppUpgradeService.class);
								intent.putExtra("downloadUrl",
										version.getDownloadUrl());
								VersionUpdater.this.context
										.startService(intent);
								AppContext.showToast("新版已经开始下载，请耐心等待下哈~");
								DialogUtils.hideDialog(dialog);
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Declining a forced update logs the user out and opens the login
								// screen, so the outdated version cannot keep being used.
								AppContext.getInstance().logout();
								AppContext
										.showToastRes(R.string.tip_logout_success);
								PageNavigator
										.openLogin(VersionUpdater.this.context);
							}
						});
				// setCancelable(false) stops back or outside taps from closing the forced dialog
				// without a choice.
				builder.setCancelable(false);
				builder.setTitle("发现新版本");
				updateDialog = builder.create();
				builder.show();
			} else {
				AlertDialog.Builder builder = DialogUtils.showUpgradeDialog(
						this.context, version.getReleaseNote(),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										VersionUpdater.this.context,
										AppUpgradeService.class);
								intent.putExtra("downloadUrl",
										version.getDownloadUrl());
								VersionUpdater.this.context
										.startService(intent);
								AppContext.showToast("新版已经开始下载，请耐心等待下哈~");
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Declining an optional update stores "1" under
								// ServerConfig.ignoreUpdateKey in CacheManager for
								// ServerConfig.oneDay.
								CacheManager
										.getInstance(VersionUpdater.this.context)
										.put(ServerConfig.ignoreUpdateKey,
												"1", ServerConfig.oneDay);
							}
						});
				builder.setTitle("发现新版本");
				builder.show();
			}
		}
	}

	private void showLatestVersionDialog() {
		DialogUtils.showMessageDialog(context, "已经是新版本了").show();
	}

	private void showNetworkErrorDialog() {
		DialogUtils.showMessageDialog(context, "网络异常，无法获取新版本信息")
				.show();
	}
}
