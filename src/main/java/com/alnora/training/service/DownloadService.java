/*
 * Bound service that downloads one file over HTTP into the app's training download folder, shows
 * progress in a notification and starts installation when done. A client binds with the download
 * URL and title extras, which onBind uses to fix savePath and the notification title. The client
 * then calls DownloadBinder.startDownload and may poll getProgress, isFinished and isCompleted or
 * register a ResultCallback. downloadFile runs on a worker thread and reports through handler
 * messages: 1 for progress, 0 for done, and 2 to remove the notification after a failure or
 * cancel.
 */
package com.alnora.training.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.norvivel.core.AppConfig;
import com.norvivel.core.utils.NetworkUtils;
import com.norvivel.core.utils.StringUtils;
import com.alnora.training.R;
import com.alnora.training.service.interf.ResultCallback;
import com.alnora.training.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends Service {
    public final static String EXTRA_DOWNLOAD_URL = "download_url";
    public final static String EXTRA_TITLE = "title";

    private final static int NOTIFICATION_ID = 0;
    private final String folderName = "download";

    private NotificationManager notificationManager;
    private Notification notification;
    private String downloadUrl;
    /**
     * Format template whose %s onBind fills with the EXTRA_TITLE value, so binding must happen
     * before showNotification.
     */
    private String title = "正在下载%s";
    /**
     * Base path of the download folder; onBind appends the file name taken from the URL.
     */
    private String savePath = AppConfig.getTrainingPath(folderName);
    private DownloadBinder binder;
    private Thread downloadThread;
    private boolean finished;
    // 当前下载进度
    private int progress;
    // 判断是否下载完成
    private boolean completed = false;
    private Context context = this;

    /**
     * 当前Service的Binder接口
     */
    public class DownloadBinder extends Binder {
        /**
         * Starts a new download only when none is running. It resets progress, shows the ongoing
         * notification, then starts a helper thread that launches downloadThread.
         */
        public void startDownload() {
            if(null==downloadThread||!downloadThread.isAlive()) {
                progress = 0;
                showNotification();
                new Thread() {
                    @Override
                    public void run() {
                        startDownloadTask();
                    }
                }.start();
            }
        }

        /**
         * 标记下载已结束
         */
        public void markFinished() {
            finished = true;
        }

        /**
         * 返回当前下载进度
         *
         * @return 进度值
         */
        public int getProgress() {
            return progress;
        }

        /**
         * 判断当前文件是否下载完最后一块
         *
         * @return 是否完成下载
         */
        public boolean isFinished() {
            return finished;
        }

        /**
         * 判断是否已完成下载后的通知更新
         *
         * @return 是否完成最后的通知更新
         */
        public boolean isCompleted() {
            return completed;
        }

        /**
         * Interrupting downloadThread makes the read loop in downloadFile throw on its next chunk.
         * Message 2 removes the notification right away instead of waiting for that.
         */
        public void cancelDownload() {
            if (downloadThread != null) {
                downloadThread.interrupt();
            }
            handler.sendEmptyMessage(2);
        }

        /**
         * 将Service与UI界面做绑定
         *
         * @param listener
         *            a interface for download service to pass info to ui界面
         */
        public void setListener(ResultCallback listener) {
            DownloadService.this.listener = listener;
        }
    }

    private ResultCallback listener;



    /**
     * Runs downloadFile into savePath after making sure the download folder exists. Any exception,
     * a cancel included, only removes the notification.
     */
    private Runnable downloadTask = new Runnable() {

        public void run() {
            File dir = AppConfig.getTrainingFile("download");

            if (!dir.exists())
                dir.mkdirs();
            File f = new File(savePath);
            try {
                downloadFile(downloadUrl, f);
            } catch (Exception e) {
                e.printStackTrace();
                // 下载失败或取消，移除通知
                handler.sendEmptyMessage(2);
            }
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 下载完成
                case 0:
                    // Message 0 arrives after the last progress message, so the install starts
                    // only once the notification is gone.
                    notificationManager.cancel(NOTIFICATION_ID);
                    installDownloadedFile();
                    break;
                // 显示进度
                case 1:
                    int rate = msg.arg1;
                    // Below 100 only the text and bar of the custom view change. At 100 the
                    // notification becomes auto-cancel without its custom view, completed is set
                    // and the service stops itself.
                    if (rate < 100) {
                        RemoteViews contentview = notification.contentView;
                        contentview.setTextViewText(R.id.tv_download_state,
                                title + "(" + rate + "%)");
                        contentview.setProgressBar(R.id.pb_download, 100, rate,
                                false);
                    } else {
                        // 下载完毕后变换通知形式
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        notification.contentView = null;
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("completed", "yes");
                        // 更新参数
                        PendingIntent
                                .getActivity(context, 0, intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        completed = true;
                        stopSelf();// 停掉服务自身
                    }
                    notificationManager.notify(NOTIFICATION_ID, notification);
                    break;

                case 2:
                    notificationManager.cancel(NOTIFICATION_ID);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 安装下载好的文件
     */
    private void installDownloadedFile() {
        // Installs only if the saved file exists, so a download that never created it does nothing
        // here.
        File file = new File(savePath);
        if (file.exists()) {
            NetworkUtils.installApk(context, file);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Runs on binding; the URL and title extras decide where the file is written and what the
        // notification says.
        downloadUrl = intent.getStringExtra(EXTRA_DOWNLOAD_URL);
        savePath += getFileName(downloadUrl);
        title = String.format(title, intent.getStringExtra(EXTRA_TITLE));
        return binder;
    }

    /**
     * 从文件全路径中提取文件名
     *
     * @param url
     *            文件全路径
     * @return 文件名
     */
    private String getFileName(String url) {
        // Keeps everything from the last slash on, slash included, so a/b/app.apk gives /app.apk,
        // which joins directly onto savePath. Null or empty gives an empty name, and a URL with no
        // slash makes substring(-1) throw StringIndexOutOfBoundsException.
        return url == null || StringUtils.isEmpty(url) ? "" : url.substring(url
                .lastIndexOf("/"));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new DownloadBinder();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        stopForeground(true);
    }

    /**
     * 启动下载流程
     */
    private void startDownloadTask() {
        // Clears finished so isFinished reports false until this run reaches its end.
        finished = false;
        startDownloadThread();
    }

    // 下载通知栏
    private void showNotification() {
        int icon = R.drawable.ic_launcher;
        CharSequence tickerText = "准备下载";
        long when = System.currentTimeMillis();
        notification = new Notification(icon, tickerText, when);
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away while the download
        // runs; tapping it opens MainActivity.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        RemoteViews contentview = new RemoteViews(getPackageName(),
                R.layout.download_notification_show);
        contentview.setTextViewText(R.id.tv_download_state, title);
        notification.contentView = contentview;

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification.contentIntent = contentIntent;
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private void startDownloadThread() {
        downloadThread = new Thread(downloadTask);
        downloadThread.start();
    }

    /**
     *
     * @Title: downloadFile
     * @Description: 下载文件
     * @return long
     * @throws Exception
     */
    public long downloadFile(String downloadUrl, File saveFile)
            throws Exception {
        Message msg;
        int DOWN_NOTIFY_STEP = 10;
        // 下载百分比
        int percent = 0;
        // 建立client连接
        HttpURLConnection httpConnection = null;
        InputStream is = null;
        FileOutputStream fos = null;
        long downloadSize = 0;
        try {
            URL url = new URL(downloadUrl);
            /* 将URL与HttpURLConnection相连 */
            httpConnection = (HttpURLConnection) url.openConnection();
            /* 设置User-Agent */
            httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
            // 设置连接超时
            httpConnection.setConnectTimeout(10000);
            // 设置数据读取超时
            httpConnection.setReadTimeout(20000);
            // Content length from the response headers, which is -1 when the server sends none.
            int updateTotalSize = httpConnection.getContentLength();

            int responseCode = httpConnection.getResponseCode();
            // Only 404 is rejected here; for other error statuses getInputStream throws an
            // IOException.
            if (responseCode == 404) {
                throw new Exception("fail!");
            }
            is = httpConnection.getInputStream();
            fos = new FileOutputStream(saveFile, false);
            byte[] buffer = new byte[1024];
            int readSize = 0;
            // Reads until end of stream. After the loop, message 0 is sent so the handler cancels
            // the notification and installs the file, and finished is set only when every chunk
            // was read.
            while ((readSize = is.read(buffer)) > 0) {
                // Checked once per 1024-byte chunk, so cancelDownload takes effect at the next
                // read and not during one.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("download cancelled");
                }
                fos.write(buffer, 0, readSize);
                downloadSize += readSize;
                // The first chunk always reports 10; after that, 10 is added whenever the real
                // percentage minus 10 reaches the reported one. With 10000 bytes in total and 10
                // reported, the report moves to 20 once 2000 bytes are in, so it trails by up to
                // 10 and hits 100 only when the full length has arrived. A zero length makes the
                // division throw ArithmeticException from the second chunk on, and -1 gives
                // negative percentages, so nothing is reported after the first chunk.
                if (percent == 0
                        || (int) (downloadSize * 100 / updateTotalSize) - 10 >= percent) {
                    percent += DOWN_NOTIFY_STEP;
                    progress = percent;
                    msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = percent;
                    handler.sendMessage(msg);
                    // 传递进度给ui界面
                    if (listener != null)
                        listener.onResult(progress);
                }
            }
            // 下载完成，取消通知并安装
            handler.sendEmptyMessage(0);
            // 该下载完成
            finished = true;
        } finally {
            // The connection and streams are released on success and on failure alike; an
            // exception from a close here propagates to the caller.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }

        return downloadSize;
    }
}
