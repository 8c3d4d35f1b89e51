/*
 * Coordinates the recommendation module. It tracks the install state of recommended apps, decides
 * when cached data is stale, queues background network tasks and replaces the stored app list.
 * init must run first so that DataCenter has the context, database and lists that
 * refreshAppInfoStatus and saveAppList read. The update, upload and notify methods compare the
 * current time with a timestamp saved in preferences or a file, using the periods in
 * Const.Intervals or, for uploadAppInfo, the week. When a task is due they hand it to TaskManager
 * with the caller's ICallBack. saveAppList writes server results into the database and then
 * publishes them through DataCenter.
 */
package com.quararex.recommend;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.http.TaskManager;
import com.quararex.lib.util.ApkHelper;
import com.quararex.lib.util.MiscHelper;
import com.quararex.recommend.db.AppDBHelper;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.stat.StatAgent;
import com.quararex.recommend.task.GetAppListTask;
import com.quararex.recommend.task.GetAppNameListTask;
import com.quararex.recommend.task.GetNotifyInfoTask;
import com.quararex.recommend.task.UploadActionLogTask;
import com.quararex.recommend.task.UploadAppInfoTask;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.PrefUtil;

import java.util.ArrayList;

public class AppManager {
    /**
     * Eager singleton created at class load; the private constructor keeps it the only instance.
     */
    private static AppManager recommendManager = new AppManager();

    public static AppManager getInstance() {
        return recommendManager;
    }

    private AppManager() {

    }

    public void init(Activity ac) {
        DataCenter.getInstance().init(ac);
    }

    public void refreshAppInfoStatus() {
        // Returns with no effect until init has given DataCenter a context.
        Context context = DataCenter.getInstance().getApplicationContext();
        if (context != null) {
            AppInfoList list = DataCenter.getInstance().getAppInfoList();
            if (list != null) {
                for (AppInfo info : list.getListArrayData()) {
                    if (info != null) {
                        // 安装状态：0 可更新，1 未安装，2 已安装
                        int nCurrentInstallStatus = getAppInstallStatus(context,
                                info.pkgName, info.pkgVersionCode);
                        // 卸载成功
                        if (nCurrentInstallStatus == AppInfo.INSTALL_STATUS_UNINSTALL
                                && info.installStatus == AppInfo.INSTALL_STATUS_INSTALLED) {
                            // Installed before and absent now, so it counts as an uninstall.
                            StatAgent.onEvent("uninstall_success", info.appId);
                        }
                        
                        // 安装成功
                        else if (nCurrentInstallStatus == AppInfo.INSTALL_STATUS_INSTALLED
                                && info.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL) {
                            StatAgent.onEvent("install_success", info.appId);
                        }
                        
                        else if (nCurrentInstallStatus == AppInfo.INSTALL_STATUS_INSTALLED
                                && info.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
                            StatAgent.onEvent("install_success", info.appId);
                        }
                        
                        // Any app with a download record has its notification, keyed by nCookie,
                        // cancelled on every refresh, whether or not its status changed.
                        DownloadInfo dInfo = DataCenter.getInstance().listDownload
                                .getDownloadInfo(info.appId);
                        if (dInfo != null) {
                            NotificationManager updateNotificationManager = (NotificationManager) context
                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                            updateNotificationManager.cancel(dInfo.nCookie);
                        }
                        info.setInstallStatus(context);
                    }
                }
            }
        }
    }

    /**
     * Example: catalog versionCode 12 with version 10 installed gives INSTALL_STATUS_UNUPDATE, and
     * version 12 or 13 installed gives INSTALLED. A package that is not found, or a null
     * PackageManager, leaves INSTALL_STATUS_UNINSTALL.
     */
    public static int getAppInstallStatus(Context context, String pkgName, int pkgVersionCode) {
        int nRet = AppInfo.INSTALL_STATUS_UNINSTALL;
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            PackageInfo pkgInfo = null;
            try {
                // Flags 0 asks for basic package info only; NameNotFoundException means the app is
                // not installed and leaves pkgInfo null.
                pkgInfo = pm.getPackageInfo(pkgName, 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (pkgInfo != null) {
                if (pkgVersionCode > pkgInfo.versionCode) {
                    nRet = AppInfo.INSTALL_STATUS_UNUPDATE;
                } else {
                    nRet = AppInfo.INSTALL_STATUS_INSTALLED;
                }
            }
        }
        return nRet;
    }

    public static String getAppId(Context context) {
        return ApkHelper.getMetaData(context, "RECOMMEND_APPID");
    }
    
    public static boolean updateAppNameCache(Context context, ICallBack callback)
    {
        boolean bRet = false;
        long nAppNameCachedTime = PrefUtil.getAppNameListCacheTime(context);
        long nDistance = System.currentTimeMillis() - nAppNameCachedTime;
        // The test is strictly greater than the 7-day period of 604,800,000 ms, unlike the list
        // and log checks, which use >=. A cache stamped exactly 7 days ago still counts as fresh.
        if (nDistance > Const.Intervals.GET_APP_NAME)
        {
            bRet = true;
            Log.d(Const.Tag, "AppNameList is outofdate , Distance is " + nDistance);
            GetAppNameListTask getAppNameListTask = new GetAppNameListTask(context, callback);
            Bundle params = MiscUtil.getCommonParams(context);
            // The task runs later, so true means only that it was queued, not that the cache was
            // refreshed.
            TaskManager.addTask(getAppNameListTask, params, true);
        }
        else
        {
            Log.d(Const.Tag, "AppNameList is not outofdate, Distance is " + nDistance);
        }
        return bRet;        
    }
    
    public static boolean updateAppListCache(Context context, ICallBack callback)
    {
        boolean bRet = false;
        long nTime = PrefUtil.getAppListCacheTime(context);
        long nDistance = System.currentTimeMillis() - nTime;
        // Due once a full day of 86,400,000 ms has passed; a list fetched 25 hours ago gives a
        // distance of 90,000,000 and is queued.
        if (nDistance >= Const.Intervals.GET_APP_LIST)
        {
            bRet = true;
            Log.d(Const.Tag, "AppList is outofdate , Distance is " + nDistance);
            GetAppListTask getAppListTask = new GetAppListTask(context, callback);
            Bundle params = MiscUtil.getAppListParams(context);
            TaskManager.addTask(getAppListTask, params, true);
        }
        else
        {
            Log.d(Const.Tag, "AppList is not outofdate, Distance is " + nDistance);
        }
        return bRet;
    }
    
    public static boolean uploadActionLog(Context context, ICallBack callback)
    {
        boolean bRet = false;
        long nTime = PrefUtil.getActionLogCacheTime(context);
        Log.d(Const.Tag, "Last upload action log time is  " + nTime);
        long nDistance = System.currentTimeMillis() - nTime;
        if (nDistance >= Const.Intervals.UPLOAD_ACTION_LOG)
        {
            bRet = true;
            Log.d(Const.Tag, "ActionLog is outofdate , Distance is " + nDistance);
            UploadActionLogTask uploadTask = new UploadActionLogTask(context, callback);
            // The log payload is collected now, before queuing, and reaches the task through
            // setUploadData rather than through params, which is why params is null.
            byte[] data = uploadTask.getStatLogData();
            uploadTask.setUploadData(data);
            TaskManager.addTask(uploadTask, null, true);
        }
        else
        {
            Log.d(Const.Tag, "ActionLog is not outofdate, Distance is " + nDistance);
        }
        return bRet;
    }
    
    public static boolean uploadAppInfo(Context context, ICallBack callback)
    {
        boolean bRet = false;
        long lastUploadInfoTime = 0;
        // The last upload time comes from a file rather than from preferences; empty or missing
        // content counts as 0.
        String strLastTime = MiscUtil.readFile(Const.Files.FILE_NAME_UPLOAD_APPINFO_TIME);
        if (strLastTime != null && strLastTime.length() > 0)
        {
            // Content that is not a decimal long throws NumberFormatException out of this method.
            lastUploadInfoTime = Long.valueOf(strLastTime);
            Log.d(Const.Tag, "last upload app info time: " + lastUploadInfoTime);
        }
        else
        {
            Log.d(Const.Tag, "last upload app info time: 0");
        }
        
        // Due whenever MiscUtil.isSameWeek reports that now and the last upload are not in the
        // same week, instead of after a fixed interval.
        if (!MiscUtil.isSameWeek(System.currentTimeMillis(), lastUploadInfoTime))
        {
            bRet = true;
            
            Log.d(Const.Tag, "AppInfo is outofdate , begin to upload");
            UploadAppInfoTask uploadTask = new UploadAppInfoTask(context, callback);
            byte[] data = uploadTask.getAppInfoData();
            uploadTask.setUploadData(data);
            TaskManager.addTask(uploadTask, null, true);
        }

        return bRet;
    }
    
    public static boolean checkNotify(Context context, ICallBack callback)
    {
        // The notify timestamp is kept both in preferences and in a file, and either one may be
        // missing or older than the other.
        long prefTimestamp = PrefUtil.getNotifyCacheTimestamp(context);
        long sdTimestamp = 0;
        String notifyTimestamp = MiscUtil.readFile(Const.Files.FILE_NAME_NOFITY_AD_TIMESTAMP);
        if (!MiscHelper.isEmpty(notifyTimestamp)) {
            // Non-numeric file content throws NumberFormatException, which escapes this method.
            sdTimestamp = Long.parseLong(notifyTimestamp);
        }
        
        // Writing the larger value back to both places keeps them in step. With preferences at
        // 1000 and the file at 1500, both are left at 1500, and 1500 is sent as the timestamp
        // parameter.
        long lLastTimestamp = Math.max(prefTimestamp, sdTimestamp);
        PrefUtil.setNotifyCacheTimestamp(context, String.valueOf(lLastTimestamp));
        MiscUtil.writeFile(String.valueOf(lLastTimestamp), Const.Files.FILE_NAME_NOFITY_AD_TIMESTAMP);
        
        long lLastGetNotifyTime = PrefUtil.getNotifyCacheTime(context);
        long nDistance = System.currentTimeMillis() - lLastGetNotifyTime;
        // The test is strictly greater than 24 hours since the last fetch, and the timestamp merge
        // above runs on every call regardless.
        if (nDistance > Const.Intervals.GET_NOTIFY)
        {
            Log.d(Const.Tag, "begin to check notify, distance is " + nDistance);
            GetNotifyInfoTask getNotifyInfoTask = new GetNotifyInfoTask(context, callback);
            Bundle params = MiscUtil.getCommonParams(context);
            params.putString(Const.Params.PARAM_V, Const.INTERFACE_V);
            params.putString(Const.Params.PARAM_TIMESTAMP, String.valueOf(lLastTimestamp));
            TaskManager.addTask(getNotifyInfoTask, params, true);
        }
        Log.d(Const.Tag, "notify is not outofdate, distance is " + nDistance);
        
        // Returns true whether or not a task was queued.
        return true;
    }
    
    public static void saveAppList(Context context, AppInfoList appInfoList) {
        // A null or empty list is ignored, so an empty server response never clears the database.
        if (appInfoList != null && appInfoList.getSize() != 0) {
            Log.d(Const.Tag, "begin to saveAppList");
            AppDBHelper db = DataCenter.getInstance().getDB();
            ArrayList<String> oldAppList = DataCenter.getInstance().getDB().getAppInfoIdList();
            // On a first save every app is stored as not new and gets its install status set
            // before insert.
            if (oldAppList.size() == 0) {
                for (int n = 0; n < appInfoList.getSize(); n++) {
                    AppInfo appInfo = appInfoList.getAt(n);
                    if (appInfo != null) {
                        appInfo.isNew = false;
                        appInfo.setInstallStatus(context);
                        db.addAppInfo(appInfo);
                    }
                }
            } else {
                // All existing rows are deleted before the new list is inserted, so apps missing
                // from the new list disappear from the database.
                for (int i = 0; i < oldAppList.size(); i++) {
                    DataCenter.getInstance().getDB().deleteAppInfoById(oldAppList.get(i));
                }
                
                for (int n = 0; n < appInfoList.getSize(); n++) {
                    AppInfo appInfo = appInfoList.getAt(n);
                    if (appInfo != null) {
                        // An app is new only if its id was absent from the previous list. Because
                        // the id is removed after insert, a second entry with the same appId in
                        // this list is flagged new.
                        if (oldAppList.contains(appInfo.appId)) {
                            appInfo.isNew = false;
                        } else {
                            appInfo.isNew = true;
                        }
                        db.addAppInfo(appInfo);
                        oldAppList.remove(appInfo.appId);
                    }
                }
            }
            // Published to DataCenter only after the database writes, so readers get the list that
            // was stored.
            DataCenter.getInstance().setAppInfoList(appInfoList);
        }
    }
}
