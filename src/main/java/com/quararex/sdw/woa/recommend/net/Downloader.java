/*
 * Downloads recommended app packages to external storage with a progress notification, then opens
 * the finished package for installation. download checks, in order: installed state, storage
 * mount, an already present file, a download of the same file name in progress, and an active
 * network. Only then does it record the file name in the shared downloading list and start a
 * DownloadAsyncTask whose URL carries the tag and app id. The task writes to a temporary ".xxx"
 * file and stores each percentage in an atomic field. A separate UpdateThread copies that value
 * into the notification every 500 ms. onPostExecute stops the thread, shows success or failure,
 * renames and opens the file on success, cancels the notification, and frees the file name in
 * downloading.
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

public final class Downloader {

    private static final String TAG = LogUtil.makeLogTag(Downloader.class);
    
    //是否有相同的文件在下载着，防止重复下载
    public static ArrayList<String> downloading = new ArrayList<String>();

    /**
     * start download the softWare from url
     * @param tag
     * @param softWare
     * @param context
     */
    public static void download(String tag, SoftWare softWare, Context context) {
		// Installed apps are ignored without any message.
		if (softWare.getSoftstate() == AppUtil.STATE_INSTALLED) {
			return;
		}

        // Without mounted external storage, the only effect is a long toast.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Toast.makeText(context, R.string.rc_nosdcardOrProtocted,
                    Toast.LENGTH_LONG).show();
        } else {
            String path = softWare.getAppDownPath();
            // The file name is the last segment of the download path, for example
            // ".../files/app.apk" gives "app.apk"; it is also the key used in downloading.
            String fileName = path.substring(path.lastIndexOf("/") + 1);
            // A file already present is opened directly with the package installer from
            // /sdcard/sdwoa, the same directory the task writes to, instead of being downloaded
            // again.
            if (null != fileName && AppUtil.judgeFileExist(context, fileName)) {
                Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
                openFileIntent.setDataAndType(Uri.parse("file:///sdcard/sdwoa/" + fileName),
                        "application/vnd.android.package-archive");
                context.startActivity(openFileIntent);
            } else {
            	// Duplicates are detected by file name, so two apps with the same file name block
            	// each other.
            	if(downloading.contains(fileName)){
            		Toast.makeText(context, R.string.rc_downloading, Toast.LENGTH_SHORT).show();
            		return;
            	}
            	
                ConnectivityManager manager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo network = manager.getActiveNetworkInfo();
                // Only a null active network is treated as offline.
                if (network == null) {
                    Toast.makeText(context, R.string.rc_no_network,
                            Toast.LENGTH_SHORT).show();
                } else {
                	// The name is reserved before execute, so a second tap during the download
                	// gets the "downloading" toast; onPostExecute removes it again.
                	downloading.add(fileName);
                	
                    // For example, path ".../a.apk", tag "7" and app id "42" give
                    // ".../a.apk?appid=7&appreco=42".
                    String url = path + "?appid=" + tag + "&appreco=" + softWare.getAppid();
                    // The task receives the application context, so it does not hold the calling
                    // activity while it runs.
                    DownloadAsyncTask downloadTask = new DownloadAsyncTask(context.getApplicationContext(), tag, softWare.getAppid(), 
                    		softWare.getAppName(), fileName);
                    downloadTask.execute(url);
                    // This counts a launched download, not a completed one.
                    StatAgent.onEvent(context.getApplicationContext(), "click_download");
                }
            }
        }
    }

    /**
     * One task per download; static counters give each concurrent task its own notification id.
     */
    final static class DownloadAsyncTask extends AsyncTask<String, Integer, Boolean> {
    	private static final int CONNECTTIMEOUT = 30000;
        private static final int READTIMEOUT   = 30000;
        private static final int MAX_PROGRESS  = 100;
        private static final int DOWNLOAD_BUFFER_SIZE = 4096;
        
        private Context mContext;
        private String mTag;
        private String mAppId;
        private String mAppName;
        private String mFileName;
        private NotificationManager notificationManager;
        private Notification mNotification;
        /**
         * onProgressUpdate writes this on the main thread and UpdateThread reads it; AtomicInteger
         * makes the latest value visible across the two threads.
         */
        private AtomicInteger ratio = new AtomicInteger(0);
        private UpdateThread mUpdateThread;
        /**
         * This lock guards notifyId and notifyCount, which all tasks share.
         */
        private static Object sync_obj = new Object();
        private static int notifyId = 0;
        private static int notifyCount = 0;
        private int mNotifyId;
        
        DownloadAsyncTask(Context context, String tag, String appId, String appName, String fileName) {
        	mContext = context;
        	mTag = tag;
        	mAppId = appId;
        	mAppName = appName;
        	mFileName = fileName;
        	synchronized (sync_obj) {
        		// Ids restart at 0 whenever no task is live: two overlapping tasks get 0 and 1,
        		// and the next task after both finish gets 0 again.
        		if(notifyCount == 0)
        			notifyId = 0;
        		mNotifyId = notifyId++;
        		notifyCount++;
			}
        	
        	LogUtil.d(TAG, "mNotifyId = " + mNotifyId);
        	// The thread is only created here; doInBackground starts it once the response is 200.
        	mUpdateThread = new UpdateThread();
        }
        
        @Override
        protected void onPreExecute() {
            notificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Create a Notification.
            long when = System.currentTimeMillis();
            mNotification = new Notification(android.R.drawable.stat_sys_download,
                    mContext.getString(R.string.rc_downloading), when);
            mNotification.icon = android.R.drawable.stat_sys_download;
            // The ongoing flag keeps the notification from being swiped away while the download
            // runs.
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;

            RemoteViews mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.sdw_recommend_notification);
            mNotification.contentView = mRemoteViews;
            mNotification.contentView.setTextViewText(R.id.rc_title, mAppName);

            // Tapping the notification opens the detail screen with the tag, app id and title as
            // extras.
            Intent intent = new Intent(mContext, SoftWareDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
            intent.putExtra("tag", mTag);
            intent.putExtra("appid", mAppId);
            intent.putExtra("title", mAppName);
            // Extras do not make PendingIntents distinct, so the per-task request code stops
            // concurrent notifications from sharing one intent; FLAG_UPDATE_CURRENT refreshes the
            // extras of a matching one.
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, mNotifyId ,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            mNotification.contentIntent = contentIntent;
            // Later notify calls with the same id update this same notification.
            notificationManager.notify(mNotifyId, mNotification);
        }
        
		@Override
		protected Boolean doInBackground(String... params) {
			HttpURLConnection conn = null;
            try {
            	URL url = new URL(params[0]);
	            // 使用URL获取HttpURLConnection
	            conn = (HttpURLConnection) url.openConnection();
	            conn.setConnectTimeout(CONNECTTIMEOUT); // 连接超时
	            conn.setReadTimeout(READTIMEOUT); // 读数据超时
	            // A non-200 response skips the body, never starts UpdateThread, and ends with
	            // false.
	            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	            	int totalSize = conn.getContentLength();
	            	// Data goes to a ".xxx" name, and only a successful download is renamed to the
	            	// real file name in onPostExecute.
	            	File file = new File("/sdcard/sdwoa/" + mFileName + ".xxx");
	            	if(!file.exists()) {
	                   file.createNewFile();
	                }
	                byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
	                int downloadedSize = 0;
	                //创建文件输出流
	                FileOutputStream fileOut = new FileOutputStream(file);
	                //创建输入流
	                InputStream in = conn.getInputStream();
	                mUpdateThread.start();
	                while( true ) {
	                	// The loop ends at end of stream, when read returns -1.
	                	int bufferLength = in.read(buffer);
	                    if(bufferLength > 0) {
	                    	fileOut.write(buffer, 0, bufferLength);
	                    	downloadedSize += bufferLength;
	                        // An unknown length (-1) always reports 0; otherwise, for example,
	                        // 2048 of 8192 bytes gives 25.
	                        int progress = totalSize > 0 ? (int) (downloadedSize * (long) MAX_PROGRESS / totalSize) : 0;
	                        publishProgress(progress);
	                    } else {
	                    	break;
	                    }
	                }
	                fileOut.close();
	                in.close();
	                
	                //长度未知(-1)时读到流末尾即下载完成
	                if (downloadedSize == totalSize || totalSize < 0) {
	                	// Success means the byte count matches Content-Length, or the length was
	                	// unknown; a short body falls through to false.
	                	return true;
	                }
	            }
            } catch (MalformedURLException e) {
                // Exceptions are logged and fall through to the false result; the connection is
                // still disconnected in finally.
                e.printStackTrace();
            } catch (IOException e) {                    
                e.printStackTrace();
            } finally {
            	if (conn != null) {
            		conn.disconnect();
            	}
            }
			return false;
		}
		
		/**
		 * Runs on the main thread after doInBackground, for success and failure alike.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// 线程执行完之后就停止刷新进度
			if(mUpdateThread.isAlive()) {
				// The interrupt breaks the thread's sleep, and join waits for it, so the thread
				// cannot overwrite the final notification state set below.
				mUpdateThread.interrupt();
				try {
					mUpdateThread.join();
				} catch (InterruptedException e) {
				}
			}
			
			mNotification.contentView.setViewVisibility(R.id.rc_progress_bar, View.GONE);
			// The text keeps the last reported percentage, and the paused-text view is reused for
			// the result message.
			mNotification.contentView.setTextViewText(R.id.rc_progress_text, ratio.get()	+ "%");
			mNotification.contentView.setViewVisibility(R.id.rc_paused_text, View.VISIBLE);
			
			if(result == true) {
				//success
				mNotification.tickerText = mContext.getString(R.string.rc_download_success);
				mNotification.contentView.setTextViewText(R.id.rc_paused_text, mContext.getString(R.string.rc_download_success));
			} else {
				//failed
				mNotification.tickerText = mContext.getString(R.string.rc_download_fail);
				mNotification.contentView.setTextViewText(R.id.rc_paused_text, mContext.getString(R.string.rc_download_fail));
			}
			// Assigning the flags outright clears FLAG_ONGOING_EVENT, so the notification becomes
			// dismissible.
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			notificationManager.notify(mNotifyId, mNotification);
			
			if(result == true) {
				//重命名
				File f = new File("/sdcard/sdwoa/" + mFileName + ".xxx");
	            if(f != null && mFileName != null) {
	            	// After a successful rename the ".xxx" path no longer exists, so delete only
	            	// removes it when the rename did not happen.
	            	f.renameTo(new File("/sdcard/sdwoa/", mFileName));
	                f.delete();
	                
	                // 打开程序
	                Intent intent = new Intent(Intent.ACTION_VIEW);
	                // FLAG_ACTIVITY_NEW_TASK is needed because mContext is the application
	                // context, not an activity.
	                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
	                intent.setDataAndType(Uri.parse("file:///sdcard/sdwoa/" + mFileName),
	                        "application/vnd.android.package-archive");
	                mContext.startActivity(intent);
	            }
	            StatAgent.onEvent(mContext, "download_success");
            } else {
            	StatAgent.onEvent(mContext, "download_fail");
            }
			
			// The notification is removed right after the result was posted, in both outcomes.
			notificationManager.cancel(mNotifyId);
			// Freeing the name lets the same file be downloaded again.
			downloading.remove(mFileName);
			synchronized (sync_obj) {
        		// Lets ids restart from 0 once every task has finished.
        		notifyCount--;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Only the value is stored; UpdateThread refreshes the notification, which limits
			// notify calls to one every 500 ms instead of one per 4 KB chunk.
			ratio.set(values[0]);
		}
		
		final class UpdateThread extends Thread {
			@Override
			public void run() {
				int progress = ratio.get();
				// While the downloaded bytes do not exceed the content length, progress stays
				// within 0 to 100, so in practice the loop ends through the interrupt from
				// onPostExecute.
				while(progress <= MAX_PROGRESS) {
					mNotification.contentView.setProgressBar(R.id.rc_progress_bar, MAX_PROGRESS, progress, false);
					mNotification.contentView.setTextViewText(R.id.rc_progress_text, progress + "%");
					notificationManager.notify(mNotifyId, mNotification);
					//更新一次停留500毫秒
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// An interrupt during sleep ends the polling.
						break;
					}
					progress = ratio.get();
				}
			}
		}
    }

}
