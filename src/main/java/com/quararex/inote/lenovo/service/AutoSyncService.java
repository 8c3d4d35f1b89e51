/*
 * Starts an automatic sync of the current user's notes unless the last recorded sync for that user
 * is newer than the user's chosen interval, or background sync is set to off. onStart reads both
 * per-user values from the default shared preferences, then either stops the service at once or
 * runs the sync on a new thread. That thread stops the service when the sync call returns.
 */
package com.quararex.inote.lenovo.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.quararex.inote.lenovo.Inote;

public class AutoSyncService extends Service {
	public static boolean isSendAutoBgSyncAction = false;
	public static boolean isFailAutoBgSyncRetry = false;
	public static boolean needLock = true;

	NotificationManager mNM;

	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		try {
			//判断是否应该发送自动后台同步的消息
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			String lastSyncTimeKeyByUserID = "lastSyncTime_prefix" + Inote.getUserSndaID();
			// A stored time of 0 means no sync has been recorded for this user, so the interval
			// checks are skipped and the sync always runs.
			long lastSyncMillTime = mPrefs.getLong(lastSyncTimeKeyByUserID, 0); 
			if (lastSyncMillTime != 0) {
				int bgSyncType = mPrefs.getInt("background_sync_time" + Inote.getUserSndaID(), 0);
				// A setting of 0 turns background sync off for this user.
				if (bgSyncType == 0) {
					stopSelf();
					return;
				}
				// The setting is in minutes; for example, 30 becomes 30 * 60 * 1000 = 1,800,000
				// ms.
				long spacingTime = bgSyncType * 60 * 1000;
				if ((System.currentTimeMillis() - lastSyncMillTime) < spacingTime) {
					stopSelf();
					return;
				}
			}
			// The sync runs off the main thread, and onStart returns without waiting for it.
			Thread thr = new Thread(mTask, "AlarmService_Service");
			thr.start();
		} catch (Exception ex) {
		}
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	Runnable mTask = new Runnable() {
		public void run() {
			Inote.instance.startSyncByAuto();
			// The service ends only after the sync call returns.
			AutoSyncService.this.stopSelf();
		}
	};
	private final IBinder mBinder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};

}
