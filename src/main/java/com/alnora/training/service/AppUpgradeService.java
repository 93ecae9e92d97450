/*
 * Downloads an upgrade APK from the URL in the start intent and hands it to the system installer.
 * onStartCommand first reuses a valid APK already cached under the app cache upgrade folder;
 * otherwise it posts a progress notification and starts UpgradeThread, which downloads through
 * FileDownloader while progressListener updates the notification. Failure and completion are
 * posted to handler, so the toast and the install run on the main thread. upgradeDir, apkFile,
 * notification and notificationManager are shared by onStartCommand, the worker thread and the
 * callbacks, so onStartCommand must set them before the thread starts.
 */
package com.alnora.training.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.norvivel.core.utils.FileDownloader;
import com.norvivel.core.utils.ServiceConfig;
import com.norvivel.core.utils.SystemUtils;
import com.alnora.training.R;

import java.io.File;
import java.net.URLEncoder;

public class AppUpgradeService extends Service {
	public static final int NOTIFICATION_ID = 100;
	public static final int MSG_PROGRESS = 1;
	public static final int MSG_DOWNLOAD_DONE = 0;
	private static final int MSG_DOWNLOAD_FAILED = -1;
	private static final int MSG_IDLE = 0;
	private String downloadUrl = null;

	private NotificationManager notificationManager = null;
	private Notification notification = null;
	private PendingIntent contentIntent = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		ServiceConfig.log("start AppUpgradeService onCreate----------------");
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ServiceConfig.log("start AppUpgradeService onStartCommand----------------");
		// A restart after the system killed the service brings no intent, and a tap on the
		// notification brings no URL: there is nothing to download.
		if (intent == null || intent.getStringExtra("downloadUrl") == null) {
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		downloadUrl = intent.getStringExtra("downloadUrl");
		// Without mounted external storage the request is dropped and nothing is downloaded.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return super.onStartCommand(intent, flags, startId);

		upgradeDir = new File(SystemUtils.getAppCacheDir(this) + "/upgrade/");
		if (upgradeDir.exists()) {
			// The cache file name is the URL-encoded download URL, so each distinct URL maps to
			// exactly one file and a repeat request for the same URL finds the earlier download.
			File file = new File(upgradeDir.getPath() + "/" + URLEncoder.encode(downloadUrl));
			if (file.exists() && file.isFile() && isApkValid(file.getPath())) {
				installApk(file);
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
		}
		notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.contentView = new RemoteViews(getApplication().getPackageName(), R.layout.app_upgrade_notification);
		Intent appIntent = new Intent();
		appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		appIntent.setClass(getApplication().getApplicationContext(), AppUpgradeService.class);
		// Tapping the notification restarts this service with an intent that has no downloadUrl
		// extra, and the check at the top of this method turns that into an immediate stop.
		contentIntent = PendingIntent.getService(this, R.string.app_name, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = "开始下载";
		notification.contentIntent = contentIntent;
		notification.contentView.setProgressBar(R.id.app_upgrade_progressbar, 100, 0, false);
		notification.contentView.setTextViewText(R.id.app_upgrade_progresstext, "0%");
		// Any earlier upgrade notification is removed before the fresh one at 0% is shown.
		notificationManager.cancel(NOTIFICATION_ID);
		notificationManager.notify(NOTIFICATION_ID, notification);

		UpgradeThread upgradeThread = new UpgradeThread();
		upgradeThread.start();
		return super.onStartCommand(intent, flags, startId);
	}

	class UpgradeThread extends Thread {
		@Override
		public void run() {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				stopSelf();
				return;
			}
			if (upgradeDir == null)
				upgradeDir = new File(SystemUtils.getAppCacheDir(AppUpgradeService.this) + "/upgrade/");
			if (!upgradeDir.exists()) {
				if (!upgradeDir.mkdirs()) {
					stopSelf();
					return;
				}
			}
			apkFile = new File(upgradeDir.getPath() + "/" + URLEncoder.encode(downloadUrl));
			// The check is repeated on the worker thread, so a valid cached file is installed
			// instead of being downloaded a second time.
			if (apkFile.exists() && apkFile.isFile() && isApkValid(apkFile.getPath())) {
				installApk(apkFile);
			} else {
				try {
					// Blocks until the download ends, with progressListener receiving progress and
					// completion callbacks meanwhile; any exception becomes MSG_DOWNLOAD_FAILED
					// for the handler.
					FileDownloader.download(downloadUrl, apkFile, false, progressListener);
				} catch (Exception e) {
					Message msg = handler.obtainMessage();
					msg.what = MSG_DOWNLOAD_FAILED;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
			// Stops the service after either branch. Installation after a fresh download is
			// started by the handler message, not here.
			stopSelf();
		}
	}

	/**
	 * Treats the file as valid only when PackageManager can parse it as a package archive. A null
	 * result or any exception, as a truncated download would cause, gives false.
	 */
	public boolean isApkValid(String apkFilePath) {
		boolean valid = false;
		try {
			if (getPackageManager().getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES) != null) {
				valid = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return valid;
	}

	private File upgradeDir = null;
	private File apkFile = null;

	/**
	 * Opens the APK in the system installer through a file Uri and the package-archive MIME type.
	 * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context.
	 */
	public void installApk(File file) {
		Uri uri = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DOWNLOAD_FAILED:
				Toast.makeText(AppUpgradeService.this.getApplicationContext(), R.string.app_upgrade_download_fail, Toast.LENGTH_LONG).show();
				notificationManager.cancel(NOTIFICATION_ID);
				break;
			case MSG_DOWNLOAD_DONE:
				Toast.makeText(AppUpgradeService.this.getApplicationContext(), R.string.app_upgrade_download_sucess, Toast.LENGTH_LONG).show();
				installApk(apkFile);
				break;
			default:
				break;
			}
		}
	};

	private FileDownloader.DownloadListener progressListener = new FileDownloader.DownloadListener() {
		@Override
		public void onProgress(int progress) {
			notification.contentView.setProgressBar(R.id.app_upgrade_progressbar, 100, progress, false);
			notification.contentView.setTextViewText(R.id.app_upgrade_progresstext, progress + "%");
			notificationManager.notify(NOTIFICATION_ID, notification);
		}

		@Override
		public void onComplete() {
			// Hides the progress block and adds sound. It posts MSG_DOWNLOAD_DONE only if the
			// downloaded file parses as an APK, then removes the notification.
			notification.contentView.setViewVisibility(R.id.app_upgrade_progressblock, View.GONE);
			notification.defaults = Notification.DEFAULT_SOUND;
			notification.contentIntent = contentIntent;
			notification.contentView.setTextViewText(R.id.app_upgrade_progresstext, "下载完成。");
			notificationManager.notify(NOTIFICATION_ID, notification);

			if (apkFile.exists() && apkFile.isFile() && isApkValid(apkFile.getPath())) {
				Message msg = handler.obtainMessage();
				msg.what = MSG_DOWNLOAD_DONE;
				handler.sendMessage(msg);
			}
			notificationManager.cancel(NOTIFICATION_ID);
		}
	};
}
