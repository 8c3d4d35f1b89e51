/*
 * Schedules four recurring background jobs on one static Handler: fetching the app list, uploading
 * statistics, uploading app info and checking notifications. When a Runnable fires, it sends a
 * message with its own what code and its stored Context, then reposts itself one day later.
 * handleMessage maps each code to the matching AppManager call. startService calls stopService
 * first, so repeated starts replace the schedules instead of adding to them, and stopService
 * removes the Runnables held in the static fields.
 */
package com.quararex.recommend.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quararex.recommend.AppManager;
import com.quararex.recommend.Const;

public class ServiceManager {
	private static final boolean IS_DEBUG = false;
	/**
	 * These fields hold the Runnables last scheduled, so stopService removes exactly those
	 * callbacks; each startService replaces them.
	 */
	private static GetAppListTask getAppListTask = null;
	private static UploadStatInfoTask uploadStatInfoTask = null;
	private static UploadAppInfoTask uploadAppInfoTask = null;
	private static NotifyAdTask notifyAdTask = null;

	/**
	 * One day. Each task first runs a day after start, not at once.
	 */
	private static final long DELAY_GETAPPLISTTASK = Const.Times.DAY;
	private static final long DELAY_UPLOADSTATINFOTASK = Const.Times.DAY;
	private static final long DELAY_UPLOADAPPINFOTASK = Const.Times.DAY;
	private static final long DELAY_NOTIFYADTASK = Const.Times.DAY;

	// 启动服务
	public static void startService(Context context) {
		
		Log.d(Const.Tag,"recommend-----startService-----");
		// 启动方法
		stopService(context);
		getAppListTask = new GetAppListTask(context);
		uploadStatInfoTask = new UploadStatInfoTask(context);
		uploadAppInfoTask = new UploadAppInfoTask(context);
		notifyAdTask = new NotifyAdTask(context);
		// 延时
		uiHandler.postDelayed(getAppListTask, DELAY_GETAPPLISTTASK);
		uiHandler.postDelayed(uploadStatInfoTask, DELAY_UPLOADSTATINFOTASK);
		uiHandler.postDelayed(uploadAppInfoTask, DELAY_UPLOADAPPINFOTASK);
		uiHandler.postDelayed(notifyAdTask, DELAY_NOTIFYADTASK);
		
	}

	// 关闭服务
	public static void stopService(Context context) {
		Log.d(Const.Tag,"recommend-----stopService-----");
		// 移除方法
		uiHandler.removeCallbacks(getAppListTask);
		uiHandler.removeCallbacks(uploadStatInfoTask);
		uiHandler.removeCallbacks(uploadAppInfoTask);
		uiHandler.removeCallbacks(notifyAdTask);
		
	}

	private static class GetAppListTask implements Runnable {

		private Context mContext;

		GetAppListTask(Context context) {
			mContext = context;
		}

		@Override
		public void run() {
			Log.d(Const.Tag, "Begin to get app list");
			// The work goes out as message code 3 instead of running here, and handleMessage picks
			// the action. Codes 0 to 3 must stay in step with its switch.
			Message msg = new Message();
			msg.what = 3;
			msg.obj = mContext;
			uiHandler.sendMessage(msg);
			// Rescheduling itself keeps the daily cycle going until stopService removes this
			// Runnable.
			uiHandler.postDelayed(this, DELAY_GETAPPLISTTASK);
		}
	}

	private static class UploadStatInfoTask implements Runnable {

		private Context mContext;

		UploadStatInfoTask(Context context) {
			mContext = context;
		}

		@Override
		public void run() {
			Log.d(Const.Tag, "Begin to upload state log");
			Message msg = new Message();
			msg.what = 0;
			msg.obj = mContext;
			uiHandler.sendMessage(msg);
			uiHandler.postDelayed(this, DELAY_UPLOADSTATINFOTASK);
		}
	}

	private static class UploadAppInfoTask implements Runnable {

		private Context mContext;

		UploadAppInfoTask(Context context) {
			mContext = context;
	 
		}

		@Override
		public void run() {
			Log.d(Const.Tag, "Begin to upload app log");
			Message msg = new Message();
			msg.what = 1;
			msg.obj = mContext;
			uiHandler.sendMessage(msg);
			uiHandler.postDelayed(this, DELAY_UPLOADAPPINFOTASK);
		}
	}
	
	private static class NotifyAdTask implements Runnable {

		private Context mContext;

		NotifyAdTask(Context context) {
			mContext = context;
		}

		@Override
		public void run() {
			Log.d(Const.Tag, "Begin to get notify");
			Message msg = new Message();
			msg.what = 2;
			msg.obj = mContext;
			uiHandler.sendMessage(msg);
			uiHandler.postDelayed(this, DELAY_NOTIFYADTASK);
		}
	}

	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the thread that first
	 * loads this class, and every job runs on that thread.
	 */
	static Handler uiHandler   = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Context mContext = (Context) msg.obj;
			// A message without a Context is dropped. Each AppManager call gets null as its second
			// argument, and unknown codes do nothing.
			if (mContext != null) {
				switch (msg.what) {
				case 0:
					AppManager.uploadActionLog(mContext, null);
					break;
				case 1:
					AppManager.uploadAppInfo(mContext, null);
					break;
				case 2:
					AppManager.checkNotify(mContext, null);
					break;
				case 3:
					AppManager.updateAppListCache(mContext, null);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		}
	};
}
