/*
 * A download that shows its progress in a status-bar notification whose id is the task's cookie.
 * OnGetSize stores the total size. OnBeginTask posts the notification with its starting percent,
 * OnNotifyProcess redraws it only when the whole percent changes, and OnFinishedTask switches it
 * to a done icon with sound. OnGetSize must run before the begin and progress callbacks, because
 * both divide by nTotalSize, and long division by 0 throws ArithmeticException.
 */
package com.quararex.lib.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.quararex.lib.http.ICallBack;

public class DownloadFileTask extends DownloadAsyncTask
{
	protected long nTotalSize = 0;//总大小
	/**
	 * The last percent shown, used to skip redraws that would not change the text.
	 */
	protected int nCurrentPercent = 0;//当前完成的百分比
	protected  NotificationManager updateNotificationManager = null;
	protected Notification updateNotification = null;	
	protected PendingIntent updatePendingIntent = null;
	protected Intent notifyIntent = null;
	
	public DownloadFileTask(Context context, ICallBack callback)
	{
		super(context, callback);
		nTaskType = 1;
		updateNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		updateNotification = new Notification();		
	}
	
	public void setPendingIntent( Intent pendingIntent )
	{
		notifyIntent = pendingIntent;
		
		if( notifyIntent != null )
		{
			notifyIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
			// The intent is wrapped with request code 0 and no flags, so tapping the notification
			// opens it.
			updatePendingIntent = PendingIntent.getActivity( context, 0, notifyIntent, 0 );
		}
	}
	
	public void OnGetSize(long nTotalSize) 
	{
		this.nTotalSize = nTotalSize;
	}

	public void OnBeginTask(final String strUrl,long nFinishedSize,final String strSavePath) 
	{
		// For example, 2,500 of 10,000 bytes gives (100 * 2500) / 10000 = 25.
		int nPercent = (int) ( (100 * nFinishedSize ) / nTotalSize );
		
		// Any earlier notification with this id is cleared before the new one is posted.
		updateNotificationManager.cancel( nCookie );
		updateNotification.icon = android.R.drawable.stat_sys_download;
		updateNotification.tickerText = "正在下载" + strDownloadFileName;
		if( updatePendingIntent != null )
		{
			updateNotification.setLatestEventInfo( context, strDownloadFileName,
	                nPercent + "%", updatePendingIntent );
		}else
		{
			updateNotification.setLatestEventInfo( context, strDownloadFileName,
	                nPercent + "%", null );
		}
		
		updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
		
		// Because the id is the cookie, downloads with different cookies each get their own
		// notification.
		updateNotificationManager.notify( nCookie, updateNotification );
	}
	
	public void OnNotifyProcess(long nFinishedSize) 
	{
		publishProgress(nFinishedSize);
		int nPercent = (int) ( ( 100 * nFinishedSize ) / nTotalSize );
		// Integer percent changes only; for example, going from 25.3% to 25.9% stays at 25 and
		// posts nothing.
		if( nPercent != nCurrentPercent )
		{
			if( updatePendingIntent != null )
			{
				updateNotification.setLatestEventInfo( context, strDownloadFileName,
		                nPercent + "%", updatePendingIntent );
			}else
			{
				updateNotification.setLatestEventInfo( context, strDownloadFileName,
		                nPercent + "%", null );
			}
			updateNotificationManager.notify( nCookie, updateNotification );
			nCurrentPercent = nPercent;
		}
	}

	public void OnFinishedTask(final String strDownloadPath) 
	{
		// A null path leaves the notification as it was.
		if( strDownloadPath != null )
		{
			nCurrentPercent = 100;
			updateNotification.icon = android.R.drawable.stat_sys_download_done;
			updateNotification.defaults = Notification.DEFAULT_SOUND;
			// The text changes to the finished message only when the file name is not blank;
			// otherwise the last progress text stays.
			if( strDownloadFileName != null && !strDownloadFileName.trim().equalsIgnoreCase("") )
			{
				updateNotification.setLatestEventInfo( context, strDownloadFileName, "下载已完成", updatePendingIntent );
			}
			updateNotificationManager.notify( nCookie, updateNotification );
		}
	}

	public void OnFailed(int nErrorCode)
	{
		
	}
}
