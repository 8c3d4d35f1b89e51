/*
 * Downloads an app package on top of the library file download task, shows its progress in a
 * status-bar notification, keeps the shared download list and its screen up to date, and sends
 * stat events. Call setAppKey before the download starts, because it looks up the AppInfo that the
 * display name, stat events and failure records all read, and it sets the pending intent.
 * OnBeginTask builds the notification and starts an UpdateThread. OnNotifyProcess stores the
 * latest percent in an AtomicInteger, which the thread polls once a second to redraw the
 * notification. OnFinishedTask, OnFailed and cancelTask set a volatile flag that stops that
 * thread. process adds the app id and a normalized error code to the result map.
 */
package com.quararex.recommend.task;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.task.DownloadFileTask;
import com.quararex.recommend.Const;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.stat.StatAgent;
import com.quararex.recommend.ui.DownloadActivity;
import com.quararex.recommend.util.MiscUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载appkey、保存到缓存或其它处理
 */
public class DownloadAppFileTask extends DownloadFileTask {
	public final static String	APK_DOWNLOAD_KEY_APPKEY			= "appkey";
	public final static String	APK_DOWNLOAD_KEY_BITMAP			= "bitmap";
	public final static String	APK_DOWNLOAD_KEY_TITLE			= "title";
	/**
	 * Key used to look up both the AppInfo and the DownloadInfo entry and to tag stat events; it
	 * stays empty until setAppKey is called.
	 */
	protected String						strAppId										= "";
	protected String						strTitle										= "";
	protected Bitmap					logoBitmap									= null;
	/**
	 * Byte count last written to the database; OnNotifyProcess writes again only once progress is
	 * more than 100 KB past this value.
	 */
	protected long						nCurrentFinishedSize				= 0L;
	protected AppInfo					appInfo											= null;								
	protected int							nCurrentNotifyProcessPercent	= 0;

	public DownloadAppFileTask(Context context, ICallBack callBack) {
		super(context, callBack);
		// Task type value that process copies into the result map under tasktype.
		nTaskType = 104;
	}

	public void setAppKey(String strAppId, String strTitle) {
		this.strAppId = strAppId;
		this.strTitle = strTitle;
		// appInfo stays null if the id is not in the shared app list; getShowText then falls back
		// to the file name, and every stat branch that checks appInfo is skipped.
		this.appInfo = DataCenter.getInstance().listAppInfo.getAppInfo(this.strAppId);
		final Intent intent = new Intent(this.context, DownloadActivity.class);		
		this.setPendingIntent(intent);
	}

	public void setAppBitmap(Bitmap bm) {
		this.logoBitmap = bm;
	}

	/*
	 * 取得界面上显示的名称
	 */
	private String getShowText() {
		String strShowText = "";
		// A missing AppInfo, or a name that is null or blank such as "  ", shows
		// strDownloadFileName instead.
		if (appInfo == null || appInfo.name == null
				|| appInfo.name.trim().equalsIgnoreCase("")) {
			strShowText = strDownloadFileName;

		} else {
			strShowText = appInfo.name;
		}

		return strShowText;
	}
	
	/**
	 * 取消
	 */
	@Override
	public void cancelTask() {
		super.cancelTask();
		// Sets the stop flag after the superclass cancels, so UpdateThread quits at its next check
		// instead of re-posting progress.
		bExitNotifyThread = true;
	}

	/**
	 * 开始下载
	 */
	@Override
	public void OnBeginTask(String strUrl, long nFinishedSize,
			String strSavePath) {
		Log.d(Const.Tag, "begin to download :" + strUrl);
		// Clears any earlier notification with this cookie before building a fresh one, since the
		// same id is reused for progress and completion.
		updateNotificationManager.cancel(nCookie);
		updateNotification.icon = android.R.drawable.stat_sys_download;

		updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
		updateNotification.tickerText = "正在下载" + getShowText();

		RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(),
				MiscUtil.getLayoutResIDByName(context, "sdw_recommend_notification"));
		updateNotification.contentView = mRemoteViews;

		// Resumed downloads start from the bytes already present, e.g. 512 of 2048 bytes gives
		// 100*512/2048 = 25%.
		int nPercent = (int) (100L * nFinishedSize / nTotalSize);
		updateNotification.contentView.setTextViewText(MiscUtil
				.getIdResIDByName(context, "rc_title"), getShowText());
		updateNotification.contentView.setProgressBar(MiscUtil
				.getIdResIDByName(context, "rc_progress_bar"), 100, nPercent,
				false);
		updateNotification.contentView.setTextViewText(MiscUtil
				.getIdResIDByName(context, "rc_progress_text"), nPercent + "%");
		Intent intent = new Intent(context, DownloadActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		// nCookie is used as the request code so each download gets its own pending intent rather
		// than sharing one.
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				nCookie, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateNotification.contentIntent = contentIntent;
		updateNotificationManager.notify(nCookie, updateNotification);
		// Click events fire only for the uninstalled and needs-update statuses; any other status
		// sends nothing.
		if (appInfo != null) {
			// 如果下载的是新应用
			if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL) {
				StatAgent.onEvent("click_download", strAppId);
			} else { // 如果下载的是升级应用
				if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
					StatAgent.onEvent("click_update", strAppId);
				}
			}
		}
		// 如果是续传
		if (nFinishedSize > 0 && appInfo != null) {
			// 如果下载的是新应用
			if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL) {
				StatAgent.onEvent("download_continue");
			} else { // 如果下载的是升级应用
				if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
					StatAgent.onEvent("update_continue");
				}
			}
		}
		// The thread starts before the list lookup, so refreshing begins even when the method
		// returns early for an existing entry.
		mUpdateThread = new UpdateThread();
		mUpdateThread.start();
		DownloadInfoList downloadList = DataCenter.getInstance().listDownload;
		if (downloadList != null) {
			// An entry with the same URL is reused and its status reset to 0 instead of adding a
			// duplicate; the activity is not refreshed on this path.
			DownloadInfo dInfo = downloadList.getDownloadInfoByUrl(strUrl);
			if (dInfo != null) {
				dInfo.nStatus = 0;
				return;
			}
		}

		// New entries are later found by strAppId in the other callbacks; a null save path is
		// stored as an empty string.
		DownloadInfo downloadData = new DownloadInfo();
		downloadData.nCookie = nCookie;
		downloadData.strAppKey = strAppId;
		downloadData.nStatus = 0;
		downloadData.strFileName = strDownloadFileName;
		downloadData.nFileSize = nTotalSize;
		downloadData.nFileDownloadedSize = nFinishedSize;
		downloadData.nDownloadTime = System.currentTimeMillis();
		downloadData.strFileUrl = strUrl;
		if (strSavePath == null) {
			downloadData.strLocalPath = "";
		} else {
			downloadData.strLocalPath = strSavePath;
		}
		downloadData.strFileTitle = strTitle;
		downloadData.bitmap = logoBitmap;
		DataCenter.getInstance().listDownload.addDownloadInfo(downloadData);
		// getInstance may return null, in which case the adapter refresh is skipped.
		DownloadActivity dAc = DownloadActivity.getInstance();
		if (dAc != null) {
			dAc.onAdapterChange();
		}
	}

	/**
	 * 进度处理
	 */
	@Override
	public void OnNotifyProcess(long nFinishedSize) {
		int nPercent = (int) (100L * nFinishedSize / nTotalSize);
		// The percent goes to ratio, which UpdateThread reads to redraw the notification on its
		// own schedule.
		ratio.set(nPercent);
		// The list entry and screen refresh only after a rise of at least 4 points: with a base of
		// 10, 13% does nothing, while 14% updates and becomes the new base.
		if ( (nPercent - this.nCurrentPercent) >= 4) {
			DownloadInfo data = DataCenter.getInstance().listDownload
					.getDownloadInfo(strAppId);
			if (data != null) {
				data.nFileDownloadedSize = nFinishedSize;
				DownloadActivity dAc = DownloadActivity.getInstance();
				if (dAc != null) {
					dAc.onAdapterChange();
				}
			}
			this.nCurrentPercent = nPercent;
		}

		// Writes to the database only after more than 102400 new bytes, which limits the number of
		// writes during a download.
		if ( nFinishedSize - this.nCurrentFinishedSize > 100 * 1024) { // 100K
			DataCenter.getInstance().getDB().updateDownloadInfo(strAppId, nFinishedSize);
			this.nCurrentFinishedSize = nFinishedSize;
		}
	}

	/**
	 * Written by the callbacks and read by UpdateThread, so it is volatile to make the stop
	 * visible across threads.
	 */
	private volatile boolean	bExitNotifyThread	= false;
	private UpdateThread	mUpdateThread;
	/**
	 * Latest percent, shared between the download callbacks and UpdateThread.
	 */
	private AtomicInteger ratio = new AtomicInteger(0);
	
	/**
	 * 下载完成
	 */
	@Override
	public void OnFinishedTask(String strDownloadPath) {
		// Stops the thread after the superclass handles completion, then reuses the same
		// notification id to replace the progress view with a tap-to-install entry.
		super.OnFinishedTask(strDownloadPath);
		bExitNotifyThread = true;

		File downloadFile = new File(strDownloadPath);
		Uri uri = Uri.fromFile(downloadFile);
		Intent updateIntent = new Intent(Intent.ACTION_VIEW);
		// Tapping opens the saved file with the package-archive MIME type so the system installer
		// handles it.
		updateIntent.setDataAndType(uri, "application/vnd.android.package-archive");

		PendingIntent updatePendingIntent = PendingIntent.getActivity(context,
				0, updateIntent, 0);

		// Uses strTitle, else the download file name; if both are empty, the notification is
		// re-posted without new event info.
		if (strTitle != null && !strTitle.equalsIgnoreCase("")) {
			updateNotification.setLatestEventInfo(context, strTitle, "下载完成，点击安装",
					updatePendingIntent);
		} else {
			if (strDownloadFileName != null
					&& !strDownloadFileName.equalsIgnoreCase("")) {
				updateNotification.setLatestEventInfo(context,
						strDownloadFileName, "下载完成，点击安装", updatePendingIntent);
			}
		}

		updateNotificationManager.notify(nCookie, updateNotification);
		DownloadInfo data = DataCenter.getInstance().listDownload
				.getDownloadInfo(strAppId);
		if (data != null) {
			// Status 2 and the final local path are set on the in-memory entry before it is
			// written to the database.
			data.nStatus = 2;
			data.strLocalPath = strDownloadPath;
			DownloadActivity dAc = DownloadActivity.getInstance();
			if (dAc != null) {
				dAc.onAdapterChange();
			}
			DataCenter.getInstance().getDB().addDownloadInfo(data);
		}
		
		// Keys are prefixed with the current hour in the pattern yyyy-MM-dd-HH plus "|", followed
		// by the event name and the app id.
		SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy-MM-dd-HH");
		String strToday = dateformat1.format(new Date());
		strToday += '|';
		SharedPreferences prefs=context.getSharedPreferences("recommend_stat_prefs", Context.MODE_PRIVATE);
		// 如果下载的是新应用
		if (appInfo != null) {
			if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL) {
				StatAgent.onEvent("download_success", strAppId);
				// 1 marks success; OnFailed writes 0 under the same key, so the last outcome
				// within an hour wins.
				prefs.edit().putInt(strToday + "download_app_success-" + appInfo.appId, 1).commit();
			} else { // 如果下载的是升级应用
				if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
					StatAgent.onEvent("update_success", strAppId);
					prefs.edit().putInt(strToday + "update_app_success-" + appInfo.appId, 1).commit();
				}
			}
		}
		
	}

	@Override
	public void OnFailed(int nErrorCode) {
		super.OnFailed(nErrorCode);
		// Stops UpdateThread and gives the entry status 3; unlike the success path, the database
		// is not updated here.
		bExitNotifyThread = true;
		DownloadInfo data = DataCenter.getInstance().listDownload
				.getDownloadInfo(strAppId);
		if(data != null){
			data.nStatus = 3;
			DownloadActivity dAc = DownloadActivity.getInstance();
			if (dAc != null) {
				dAc.onAdapterChange();
			}
		}
		
		SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy-MM-dd-HH");
		String strToday = dateformat1.format(new Date());
		strToday += '|';
		// 如果下载的是新应用
		if (appInfo != null) {
			Log.d(Const.Tag, "download failed, appname:" + appInfo.name);
			if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL) {
				StatAgent.onEvent("download_fail", strAppId);
				// Failure reasons are broken down only for new or update downloads.
				this.recordState(true, nErrorCode);	
				SharedPreferences prefs=context.getSharedPreferences("recommend_stat_prefs",Context.MODE_PRIVATE);
				prefs.edit().putInt(strToday + "download_app_success-" + appInfo.appId, 0).commit();
			} else { // 如果下载的是升级应用
				if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
					StatAgent.onEvent("update_fail", strAppId);
					this.recordState(false, nErrorCode);
					SharedPreferences prefs=context.getSharedPreferences("recommend_stat_prefs",Context.MODE_PRIVATE);
					prefs.edit().putInt(strToday + "update_app_success-" + appInfo.appId, 0).commit();
				}
			}
		}
	}

	/**
	 * Sends a reason event with a download_ or update_ prefix: 103 or 105 as no network, 109 or
	 * 104 as no space, 2 as cancel, 107 as no file and 202 as server error; any other code sends
	 * no reason event.
	 */
	private void recordState(boolean isdownload, int error){
		if (isdownload) {	
			if (error == 103
					|| error == 105) {
				StatAgent.onEvent("download_failed_no_network");
			} else if (error == 109
					|| error == 104) {
				StatAgent.onEvent("download_failed_no_space");
			} else if (error == 2) {
				StatAgent.onEvent("download_failed_cancel");
			} else if (error == 107) {
				StatAgent.onEvent("download_no_file");
			} else if(error == 202){
				StatAgent.onEvent("download_server_error");
			}
		} else {						
			if (error == 103
					|| error == 105) {
				StatAgent.onEvent("update_failed_no_network");
			} else if (error == 109
					|| error == 104) {
				StatAgent.onEvent("update_failed_no_space");
			} else if (error == 2) {
				StatAgent.onEvent("update_failed_cancel");
			} else if (error == 107) {
				StatAgent.onEvent("update_no_file");
			} else if(error == 202){
				StatAgent.onEvent("update_server_error");
			}
		}
		
	}
	
	@Override
	public void OnAlreadyDownload(String strDownloadPath) {
		super.OnAlreadyDownload(strDownloadPath);
	}
	
	@Override
	protected Map<String, Object> process(Map<String, Object> data) {
		// Adds tasktype and appkey, then normalizes errcode: a missing code becomes 200, codes
		// other than 1 and 110 are kept, and 1 or 110 without a path becomes 201, while with a
		// path the code and path are both kept.
		if(data == null){
			return null;
		}
		data.put("tasktype", nTaskType);
		data.put(APK_DOWNLOAD_KEY_APPKEY, strAppId);
		Integer err = (Integer)data.get("errcode");
		if(err == null){
			setErr(200, data);
		}
		else if(err.intValue() != 1 &&  err.intValue() != 110){
			setErr(err, data);
		}
		else{
			String strAbsolutePath =  (String)data.get("path");
			if(strAbsolutePath == null){
				setErr(201, data);
			}
			else{
				setErr(err, data);
				data.put("path", strAbsolutePath);
			}
		}
		return data;
	}
	
	/**
	 * Redraws title, percent text and bar from ratio once a second; it stops when the flag is set,
	 * the percent goes past 100 or the thread is interrupted, so reaching exactly 100 alone does
	 * not end the loop.
	 */
	final class UpdateThread extends Thread {
		@Override
		public void run() {
			int i = ratio.get();
			while (i <= 100 && bExitNotifyThread == false) {
				String strShowText = getShowText();
				updateNotification.contentView.setTextViewText(
						MiscUtil.getIdResIDByName(context,
								"rc_title"), strShowText);
				updateNotification.contentView.setTextViewText(
						MiscUtil.getIdResIDByName(context,
								"rc_progress_text"), i + "%");
				updateNotification.contentView.setProgressBar(MiscUtil
						.getIdResIDByName(context,"rc_progress_bar"),
						100, i, false);
				updateNotificationManager.notify(nCookie, updateNotification);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					break;
				}
				i = ratio.get();
			}
		}
	}
}
