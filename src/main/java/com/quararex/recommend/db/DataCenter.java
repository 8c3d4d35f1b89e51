/*
 * Process-wide holder for the state the recommend module shares: ids, user values, application
 * context, app and download lists, and the database helper. getInstance lazily builds a single
 * instance with empty strings and lists. init(Activity) then fills in the screen info, database
 * and application context, loads saved downloads, and writes a first-run timestamp file. getAppId
 * falls back to AppManager and getDB creates a helper lazily.
 */
package com.quararex.recommend.db;

import android.app.Activity;
import android.content.Context;

import com.quararex.recommend.AppManager;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.phoneinfo.ScreenInfo;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.PrefUtil;

import java.util.Collections;

public class DataCenter {
	private static DataCenter dataCenter = null;

	// 应用信息
	public ScreenInfo scnInfo;
	public String strAppId;
	public String strPhoneNum;
	public String strChannelId;
	public String strSdId;

	// 应用列表
	public AppInfoList listAppInfo;
	// 下载列表
	public DownloadInfoList listDownload;
	// db
	public AppDBHelper db;

	// 上下文
	public Context mApplicationContext;
	
	private DataCenter() { // 私有化
		// 设置默认数值
		scnInfo = null;
		strAppId = "";
		strPhoneNum = "";
		strChannelId = "";
		strSdId = "";
		listAppInfo = null;
		listDownload = null;
		db = null;
	}

	public static DataCenter getInstance() {
		if (dataCenter == null) {
			dataCenter = new DataCenter();
			// The private init replaces the constructor's null lists with empty ones, so both
			// lists start out non-null.
			dataCenter.init();
		}
		return dataCenter;
	}

	private void init() {
		if (listAppInfo == null)
			listAppInfo = new AppInfoList();
		if (listDownload == null)
			listDownload = new DownloadInfoList();
	}

	public Context getApplicationContext() {
		return mApplicationContext;
	}

	public AppDBHelper getDB() {
		// Returns null until init(Activity) stores the application context; after that it creates
		// the helper once and reuses it.
		if (mApplicationContext == null)
			return null;
		if (db == null)
			db = new AppDBHelper(mApplicationContext);
		return db;
	}

	public void init(Activity activity) {
		if (activity != null) {
			scnInfo = ScreenInfo.getInstance(activity);
			if (db == null)
				db = new AppDBHelper(activity.getApplicationContext());

			// Keeps the application context rather than the activity itself.
			mApplicationContext = activity.getApplicationContext();
			// 下载列表
			if (listDownload == null || listDownload.getSize() == 0) {
				// 从数据库里获取相关内容
				listDownload = db.getAllDownloadList();
			}
			// 检测文件,没有就生成
			if (PrefUtil.getActionLogCacheTime(getApplicationContext()) == 0) {
				// Runs only while no cache time is stored, that is on the first run: it records
				// the cache time and writes the current millisecond timestamp to tj.rc.
				PrefUtil.setActionLogCacheTime(getApplicationContext());
				long nCurrentTime = System.currentTimeMillis();
				// 写入
				MiscUtil.writeFile(String.valueOf(nCurrentTime), "tj.rc");
			}
		}
	}

	public void uninit() {
		// 执行卸载操作
		if (db != null) {
			if (db.isOpen()) {
				db.close();
			}
		}
	}

	public String getAppId() {
		// A blank stored id falls back to AppManager.getAppId, using the application context.
		if (strAppId == null || strAppId.trim().equalsIgnoreCase("")) {
			return AppManager.getAppId(getApplicationContext());
		} else {
			return strAppId;
		}
	}

	public AppInfoList getAppInfoList() {
		// The shared list is sorted in place by its elements' natural order before it is returned,
		// so callers get and change that same object.
		if (listAppInfo == null) {
			return null;
		}
		// 排序
		Collections.sort(listAppInfo.getListArrayData());

		return listAppInfo;
	}

	public void setAppInfoList(AppInfoList appList) {
		listAppInfo = appList;
	}

	public void loadAppInfoListFromDB() {
		// Loads only when the list is missing or empty. It reads through the db field, so
		// init(Activity) or getDB must have set that field first.
		if (listAppInfo == null || listAppInfo.getSize() == 0) {
			listAppInfo = db.getAppInfoList();
		}
	}
}
