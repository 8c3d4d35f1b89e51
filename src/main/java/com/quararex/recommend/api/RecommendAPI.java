/*
 * Public entry point of the recommendation module. init checks the host manifest, the app id and
 * the channel id, stores the ids in the DataCenter singleton, starts the base library and
 * AppManager, and sets the static bInit flag. openRecommendActivity checks that flag before
 * launching AppListActivity. The setters push user values into DataCenter or into shared
 * preferences. getUpdateCount compares entries in the local app database with installed packages,
 * close closes the database and clears download notifications, and the instance methods
 * startService and stopService pass through to ServiceManager's static scheduler.
 */
package com.quararex.recommend.api;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.quararex.lib.SNBaseLib;
import com.quararex.lib.ui.MessageBox;
import com.quararex.lib.util.ApkHelper;
import com.quararex.recommend.AppManager;
import com.quararex.recommend.Const;
import com.quararex.recommend.db.AppDBHelper;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.stat.StatAgent;
import com.quararex.recommend.ui.AppListActivity;

public class RecommendAPI {
	/**
	 * Set true only by an init call that passes every check. Once it is true, init skips all
	 * checks and returns true, and openRecommendActivity refuses to open while it is false.
	 * Nothing here resets it, not even close.
	 */
	public static boolean bInit = false;
	
	/** 建议不要自动调用此函数,最好由用户来主动触发此函数,所以并不在init或start中使用 */
	public static int getUpdateCount(Context thisContext) {
		// 获取升级条数
		int nCount = 0;
		// Opens its own helper instead of the shared DataCenter one and closes it before
		// returning.
		AppDBHelper db = new AppDBHelper(thisContext);
		AppInfoList listAppInfo = db.getAppInfoList();
		if (listAppInfo != null) {
			for (int i=0;i<listAppInfo.getSize();i++) {
				AppInfo appInfo = listAppInfo.getAt(i);
				if (appInfo != null) {
					// AppManager derives the status from the stored package name and version code.
					int nStatus = AppManager.getAppInstallStatus(thisContext, appInfo.pkgName, appInfo.pkgVersionCode);
					// An update counts. Any other status counts only when the entry is flagged isNew.
					if (nStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
						// 需要升级
						nCount ++;
					} else {
						// 未安装，同时拥有包名
						if (appInfo.isNew) {
							nCount ++;
						}
					}
				}
			}
		}
		db.close();
		return nCount;
	}
	/** 程序遇到未catch的异常时请调用此函数, -- 如果你使用了我们的推送功能, 请一定要在自己的全局的handleException处调用此函数,方便我们程序的调试 */
	public static void onCrash() {
		// Records only a "crash" event through StatAgent; no exception details are passed.
		StatAgent.onEvent("crash");
	}
	/** 初始化推广类<br>
	 * 在程序开始运行时调用，最好是直接在首页activity的onCreate中调用
	 * 
	 * @param activity
	 * 目前仅支持onCreate中的activity
	 * @param strAppId
	 * 为应用提体宝应用对应的编号
	 * @param strChannelId
	 * 请咨询管理员来获取 */
	public static boolean init(Activity activity, String strAppId, String strChannelId) {
		// 进行初始化
		boolean bRet = true;
		// The checks run in a fixed order and stop at the first failure, logging and toasting what
		// is missing. The order is the three recommend activities, then five permissions, then the
		// app id, then the channel id.
		if (!bInit) {
			if (activity == null) {
				bRet = false;
			} else {
				if (!ApkHelper.existActivity(activity, "com.quararex.recommend.ui.AppListActivity")) {
					Log.d(Const.Tag, "com.quararex.recommend.ui.AppListActivity not exist, please add first");
					MessageBox.showToast(activity, "com.quararex.recommend.ui.AppListActivity not exist, please add first");
					bRet = false;
				} else if (!ApkHelper.existActivity(activity, "com.quararex.recommend.ui.AppDetailActivity")) {
					Log.d(Const.Tag, "com.quararex.recommend.ui.AppDetailActivity not exist, please add first");
					MessageBox.showToast(activity, "com.quararex.recommend.ui.AppDetailActivity not exist, please add first");
					bRet = false;
				} else if (!ApkHelper.existActivity(activity, "com.quararex.recommend.ui.DownloadActivity")) {
					Log.d(Const.Tag, "com.quararex.recommend.ui.DownloadActivity not exist, please add first");
					MessageBox.showToast(activity, "com.quararex.recommend.ui.DownloadActivity not exist, please add first");
					bRet = false;
				}  else if (!ApkHelper.existPermission(activity, "android.permission.INTERNET")) {
					Log.d(Const.Tag, "android.permission.INTERNET permission not allow, please add first");
					MessageBox.showToast(activity, "android.permission.INTERNET permission not allow, please add first");
					bRet = false;
				} else if (!ApkHelper.existPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
					Log.d(Const.Tag, "android.permission.WRITE_EXTERNAL_STORAGE permission not allow, please add first");
					MessageBox.showToast(activity, "android.permission.WRITE_EXTERNAL_STORAGE permission not allow, please add first");
					bRet = false;
				} else if (!ApkHelper.existPermission(activity, "android.permission.READ_PHONE_STATE")) {
					Log.d(Const.Tag, "android.permission.READ_PHONE_STATE permission not allow, please add first");
					MessageBox.showToast(activity, "android.permission.READ_PHONE_STATE permission not allow, please add first");
					bRet = false;
				} else if (!ApkHelper.existPermission(activity, "android.permission.ACCESS_WIFI_STATE")) {
					Log.d(Const.Tag, "android.permission.ACCESS_WIFI_STATE permission not allow, please add first");
					MessageBox.showToast(activity, "android.permission.ACCESS_WIFI_STATE permission not allow, please add first");
					bRet = false;
				} else if (!ApkHelper.existPermission(activity, "android.permission.ACCESS_NETWORK_STATE")) {
					Log.d(Const.Tag, "android.permission.ACCESS_NETWORK_STATE permission not allow, please add first");
					MessageBox.showToast(activity, "android.permission.ACCESS_NETWORK_STATE permission not allow, please add first");
					bRet = false;
				} else {
					// 权限设定完毕
					if (strAppId == null || strAppId.trim().equalsIgnoreCase("")) {
						Log.d(Const.Tag, "AppId must be seted");
						MessageBox.showToast(activity, "AppId must be seted");
						bRet = false;
					} else {
						// The app id is stored before the channel check, so a call that fails only
						// on the channel still leaves this app id in DataCenter.
						DataCenter.getInstance().strAppId = strAppId;
						if (strChannelId == null || strChannelId.trim().equalsIgnoreCase("")) {
							Log.d(Const.Tag, "ChannelId must be seted");
							MessageBox.showToast(activity, "ChannelId must be seted");
							bRet = false;
						} else {
							// Both ids are stored before the base library and AppManager start,
							// and bInit becomes true only after both init calls return.
							DataCenter.getInstance().strChannelId = strChannelId;
							// 基础类初始化
							SNBaseLib.getInstance().init();
							// 安装管理器初始化
							AppManager.getInstance().init(activity);
							// 初始化完毕
							bInit = true;
						}
					}
				}
			}
		}
		// false for a null activity or any failed check; true otherwise, including every call made
		// after a successful init.
		return bRet;
	}
	/** 设置sdid */
	public static void setSdid(String strSdid) {
		// 默认是""
		if (strSdid == null) {
			// null becomes an empty string, matching the DataCenter default, so this setter never
			// stores null.
			strSdid = "";
		}
		DataCenter.getInstance().strSdId = strSdid;
	}
	/** 设置用户的手机号 */
	public static void setPhoneNum(String strPhoneNum) {
		// 默认是""
		if (strPhoneNum == null) {
			// Same null handling as setSdid.
			strPhoneNum = "";
		}
		DataCenter.getInstance().strPhoneNum = strPhoneNum;
	}
	/** 设置从哪个入口进入推荐应用界面<br>
	 * 1: 插屏广告<br>
	 * 2: 新的消息提醒<br>
	 * 其他入口: 自定义 */
	public static void setFromPos(Context thisContext, int nPos) {
		// Each call overwrites the previous from_pos, and commit writes synchronously.
		SharedPreferences sp = thisContext.getSharedPreferences("recommend_stat_prefs", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor et = sp.edit();
			et.putInt("from_pos", nPos);
			et.commit();
		}
	}
	/** 资源释放类<br>
	 * 在程序退出时进行资源的释放，也可以不调用 */
	public static void close() {
		// Closes the shared database helper first. The download list read next lives in memory, so
		// its notification ids are still available.
		DataCenter.getInstance().uninit();
		
		// 做点善后处理
		// 通知栏tip的清理
		DownloadInfoList list = DataCenter.getInstance().listDownload;
		if (list != null) {
			NotificationManager notificationManager = (NotificationManager) DataCenter.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				for (int i=0;i<list.getSize();i++) {
					DownloadInfo dInfo = list.getAt(i);
					if (dInfo != null) {
						// Each download's nCookie serves as its notification id, so the
						// notification posted under each id is removed. An empty list cancels
						// nothing.
						notificationManager.cancel(dInfo.nCookie);
					}
				}
			}
		}
	}
	/** 显示推荐列表界面<br>
	 * 在你想要推荐的地方进行调用此函数
	 * 
	 * @param thisActivity
	 * 目前仅支持onCreate中的activity
	 * @return
	 * true或false */
	public static boolean openRecommendActivity(Activity thisActivity) {
		boolean bRet = true;
		// Guards on bInit instead of running init again, so a missing or failed init always gives
		// false and an "init failed" toast.
		if (!bInit) {
			// 没有初始化的返回false
			MessageBox.showToast(thisActivity, "init failed");
			bRet = false;
		} else {
			// 创建
			Intent intent = new Intent(thisActivity, AppListActivity.class);
			thisActivity.startActivity(intent);
			bRet = true;
		}
		return bRet;
	}
	/**
	 * These are instance methods, unlike the rest of the class, so calling them needs a
	 * RecommendAPI object; each one forwards to ServiceManager.
	 */
	public void startService(Context context) {
		ServiceManager.startService(context);
	}
	public void stopService(Context context) {
		ServiceManager.stopService(context);
	}

}
