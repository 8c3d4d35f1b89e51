/*
 * Starts the download of an app package, shows its progress in an ongoing notification, and then
 * opens the system package installer on the finished file. `download` runs a chain of checks:
 * external storage, an already saved file, a download already in progress, and an active network.
 * If all pass, it records the file name in the shared `downloading` list and starts a
 * `DownloadAsyncTask`. The task streams the HTTP body into a temporary file while an
 * `UpdateThread` pushes the latest percentage to the notification. `onPostExecute` stops that
 * thread, reports the result, renames the temporary file, launches the installer and removes the
 * name from `downloading`.
 */
package com.quararex.sdw.woa.recommend.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.quararex.inote.lenovo.Inote;
import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.SoftWareDetailActivity;
import com.quararex.sdw.woa.recommend.bin.SoftWare;
import com.quararex.sdw.woa.recommend.stat.StatAgent;
import com.quararex.sdw.woa.recommend.util.AppUtil;
import com.quararex.sdw.woa.recommend.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class MaikuDownloader {

    private static final String TAG = LogUtil.makeLogTag(MaikuDownloader.class);
    /**
     * Holds the file names of downloads still running; an entry is added in `download` before the
     * task starts and removed at the end of `onPostExecute`, so the same file is never fetched
     * twice at once.
     */
    public static ArrayList<String> downloading = new ArrayList<String>();

    /**
     * Each early return shows a toast or starts an activity instead of downloading, so a caller
     * gets no result value and learns the outcome only through the UI.
     */
    public static void download(String tag, SoftWare software, Context context) {
        software.setSoftstate(AppUtil.STATE_NO_INSTALL);
        software.setAppDownPath(Inote.appPath);
        software.setAppName(context.getResources().getString(R.string.title_main));
        if (software.getSoftstate() == AppUtil.STATE_INSTALLED) {
            return;
        }
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(context, R.string.rc_nosdcardOrProtocted, Toast.LENGTH_LONG).show();
            return;
        }
        String strDownloadURL = software.getAppDownPath();
        // The file name is everything after the last slash of the path, e.g. "a/b/app.apk" gives
        // "app.apk"; a path with no slash gives the whole string, since `lastIndexOf` returns -1
        // and the substring starts at 0.
        String strFileName = strDownloadURL.substring(strDownloadURL.lastIndexOf("/") + 1);
        // A file already saved under that name is handed straight to the package installer instead
        // of being downloaded again.
        if (strFileName != null && AppUtil.judgeFileExist(context, strFileName)) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri data = Uri.parse("file:///sdcard/sdwoa/" + strFileName);
            intent.setDataAndType(data, "application/vnd.android.package-archive");
            context.startActivity(intent);
            return;
        }
        if (downloading.contains(strFileName)) {
            Toast.makeText(context, R.string.rc_downloading, Toast.LENGTH_SHORT).show();
            return;
        } else {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null `NetworkInfo` means no active network, so the download is refused before
            // anything is recorded in `downloading`.
            final NetworkInfo ni = cm.getActiveNetworkInfo();
            if (null == ni) {
                Toast.makeText(context, R.string.rc_no_network, Toast.LENGTH_SHORT).show();
                return;
            }
            // The name is added before `execute` so that a second tap during the download hits the
            // `contains` check above.
            downloading.add(strFileName);

            String url = Inote.needUpdateAppURL;
            // The application context is passed because the task outlives the caller and uses the
            // context for notifications, strings and starting the installer.
            DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(context.getApplicationContext(), tag, software.getAppid(), software.getAppName(), strFileName);
            downloadAsyncTask.execute(url);

            //统计下载数
            StatAgent.onEvent(context.getApplicationContext(), "click_download");

        }

    }

    /**
     * Runs one download: the notification is built in `onPreExecute`, the bytes are fetched in
     * `doInBackground`, the percentage is stored by `onProgressUpdate`, and the notification is
     * finished and the installer launched in `onPostExecute`.
     */
    static final class DownloadAsyncTask extends AsyncTask<String, Integer, Boolean> {

        private static final int DOWNLOAD_BUFFER_SIZE = 4 * 1024;
        private static final int MAX_PROGRESS = 100;
        private static final int CONNECTTIMEOUT = 30000;
        private static final int READTIMEOUT = 30000;
        /**
         * `sync_obj` guards `notifyId` and `notifyCount`, which are shared by all tasks.
         */
        private static Object sync_obj = new Object();
        private static int notifyId = 0;
        private static int notifyCount = 0;
        private int mNotifyId;
        private Context mContext;
        private Notification mNotification;
        private NotificationManager nm;
        private AtomicInteger ratio = new AtomicInteger(0);
        private UpdateThread mUpdateThread;
        private String mFileName;
        private String mAppId;
        private String mAppName;
        private String mTag;

        DownloadAsyncTask(Context context, String tag, String appId, String appName, String filename) {
            mContext = context;
            mTag = tag;
            mAppId = appId;
            mAppName = appName;
            mFileName = filename;
            // Ids restart from 0 whenever no task is outstanding. For example, two overlapping
            // tasks get ids 0 and 1, and once both have finished and `notifyCount` is back to 0,
            // the next task gets 0 again.
            synchronized (sync_obj) {
                if (notifyCount == 0) {
                    notifyId = 0;
                }
                mNotifyId = notifyId++;
                notifyCount++;
            }
            LogUtil.d(TAG, "mNotifyId = " + mNotifyId);
            mUpdateThread = new UpdateThread();
        }

        @Override
        protected void onPreExecute() {
            nm = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            long when = System.currentTimeMillis();
            // The notification shows a custom layout whose title is the app name. Tapping it opens
            // the detail screen for the same tag and app id.
            mNotification = new Notification(
                    android.R.drawable.stat_sys_download,
                    mContext.getString(R.string.rc_downloading), when);
            mNotification.icon = android.R.drawable.stat_sys_download;
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            RemoteViews mRemoteViews = new RemoteViews(mContext
                    .getPackageName(), R.layout.sdw_recommend_notification);
            mNotification.contentView = mRemoteViews;
            mNotification.contentView.setTextViewText(R.id.rc_title, mAppName);
            Intent intent = new Intent(mContext, SoftWareDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tag", mTag);
            intent.putExtra("appid", mAppId);
            intent.putExtra("title", mAppName);
            // Using `mNotifyId` as the request code keeps the pending intents of concurrent
            // downloads separate, so `FLAG_UPDATE_CURRENT` does not overwrite one task's extras
            // with another's.
            PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                    mNotifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mNotification.contentIntent = contentIntent;
            nm.notify(mNotifyId, mNotification);

        }

        @Override
        protected Boolean doInBackground(String... params) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(CONNECTTIMEOUT);
                connection.setReadTimeout(READTIMEOUT);
                // Any response other than 200 skips the transfer and falls through to return
                // false.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    int downloadedSize = 0;
                    int totalSize = connection.getContentLength();
                    // Data is written to the name plus ".xxx", so the real file name exists only
                    // after a successful rename; the `judgeFileExist` check in `download`
                    // therefore cannot pick up a partial file.
                    File file = new File("/sdcard/sdwoa/" + mFileName + ".xxx");
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileOutputStream fout = new FileOutputStream(file);
                    byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
                    int bufferLength = 0;
                    InputStream in = connection.getInputStream();
                    // The update thread is started only once the stream is open, so on a failed
                    // connection it never runs, and `onPostExecute` checks `isAlive` before
                    // stopping it.
                    mUpdateThread.start();
                    while ((bufferLength = in.read(buffer)) > 0) {
                        fout.write(buffer, 0, bufferLength);
                        downloadedSize += bufferLength;
                        // The long cast stops the product from overflowing for large files. For
                        // example, 2048 of 8192 bytes gives 2048*100/8192 = 25. An unknown length
                        // (-1) reports 0 throughout.
                        publishProgress(totalSize > 0 ? (int) (downloadedSize * (long) MAX_PROGRESS / totalSize) : 0);
                    }
                    fout.close();
                    in.close();
                    //长度未知(-1)时读到流末尾即下载完成
                    if (downloadedSize == totalSize || totalSize < 0) {
                        return true;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The connection is released on success, on failure and on exceptions alike; an
                // exception leads to the final return false.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The thread is interrupted and joined so that none of its pending `notify` calls can
            // overwrite the final success or failure state set below.
            if (mUpdateThread.isAlive()) {
                mUpdateThread.interrupt();
                try {
                    mUpdateThread.join();
                } catch (InterruptedException e) {
                }
            }
            mNotification.contentView.setViewVisibility(R.id.rc_progress_bar, View.GONE);
            // `ratio` holds the last published percentage, so a failed download shows how far it
            // got.
            mNotification.contentView.setTextViewText(R.id.rc_progress_text, ratio.get() + "%");
            mNotification.contentView.setViewVisibility(R.id.rc_paused_text, View.VISIBLE);
            if (result) {
                mNotification.tickerText = mContext.getString(R.string.rc_download_success);
                mNotification.contentView.setTextViewText(R.id.rc_paused_text, mContext.getString(R.string.rc_download_success));
            } else {
                mNotification.tickerText = mContext.getString(R.string.rc_download_fail);
                mNotification.contentView.setTextViewText(R.id.rc_paused_text, mContext.getString(R.string.rc_download_fail));
            }
            // Assigning the flags replaces `FLAG_ONGOING_EVENT` rather than adding to it, which
            // makes the notification dismissible.
            mNotification.flags = Notification.FLAG_AUTO_CANCEL;
            nm.notify(mNotifyId, mNotification);

            // On success the temporary file is renamed to its final name, and the installer is
            // started with `FLAG_ACTIVITY_NEW_TASK`, which is needed because the context here is
            // not an activity.
            if (result) {
                File fprev = new File("/sdcard/sdwoa/" + mFileName + ".xxx");
                if (fprev != null && mFileName != null) {
                    File f = new File("/sdcard/sdwoa/", mFileName);
                    fprev.renameTo(f);
                    fprev.delete();
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Uri data = Uri.parse("file:///sdcard/sdwoa/" + mFileName);
                    intent.setDataAndType(data, "application/vnd.android.package-archive");
                    mContext.startActivity(intent);
                }
                //统计下载成功数
                StatAgent.onEvent(mContext, "download_success");
            } else {
                //统计下载失败数
                StatAgent.onEvent(mContext, "download_fail");
            }
            //当下载任务完成后，立即移除该通知
            nm.cancel(mNotifyId);
            //下载任务完成，释放资源
            downloading.remove(mFileName);
            // Decrementing the count lets the constructor reset the ids to 0 once every task has
            // finished.
            synchronized (sync_obj) {
                notifyCount--;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread; the atomic value is what lets the separate update thread read
            // the percentage safely.
            ratio.set(values[0]);
        }

        // Refreshes the notification's progress every 500 ms until interrupted
        final class UpdateThread extends Thread {

            @Override
            public void run() {
                // The loop ends on interrupt. It would also stop if the percentage went above 100,
                // which happens only when more bytes arrive than the reported content length.
                int progress = ratio.get();
                while (progress <= MAX_PROGRESS) {
                    mNotification.contentView.setProgressBar(R.id.rc_progress_bar, MAX_PROGRESS, progress, false);
                    mNotification.contentView.setTextViewText(R.id.rc_progress_text, progress + "%");
                    nm.notify(mNotifyId, mNotification);
                    try {
                        // Sleeping 500 ms between refreshes limits how often `notify` is called,
                        // instead of calling it on every 4 KB buffer.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                    progress = ratio.get();

                }

            }

        }

    }

}
