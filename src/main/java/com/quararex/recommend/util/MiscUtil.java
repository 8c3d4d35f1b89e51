/*
 * Static helpers for an app-recommendation client: they queue APK downloads, install a downloaded
 * APK or offer to fetch it again, and build request parameters and download URLs. They also supply
 * small file, image, unit-conversion and resource-lookup utilities. Most methods read shared state
 * from the DataCenter singleton (application context, app id, download list, SD id) and from
 * DeviceInfo, so that state must be filled in before they are called. Every parameter and URL
 * builder attaches the encrypted string from getSession. addDownloadTask builds its URL with
 * getDownloadUrl and uses that exact URL to look up an earlier download record. When an install
 * finds the file missing or invalid, confirming the prompt leads to reDownloadApk, which drops the
 * old record and its notification before queuing a fresh, non-resumed download.
 */
package com.quararex.recommend.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.http.TaskManager;
import com.quararex.lib.proxy.FileProxy;
import com.quararex.lib.ui.MessageBox;
import com.quararex.lib.util.ApkHelper;
import com.quararex.lib.util.FileHelper;
import com.quararex.lib.util.ImageHelper;
import com.quararex.recommend.Const;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.phoneinfo.DeviceInfo;
import com.quararex.recommend.task.DownloadAppFileTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

/**
 * 方法工具类
 */
public final class MiscUtil {
    /**
     * 增加一个下载任务
     * 
     * @param mAppInfo
     */
    public static void addDownloadTask(AppInfo mAppInfo, Context appContext,
            ICallBack cb) {
        // A null app info queues nothing and touches no state.
        if (mAppInfo == null) {
            return;
        }

        /* 获取下载地址 */
        String strDownloadUrl = getDownloadUrl(mAppInfo);
        Log.d(Const.Tag, "Download URL:");
        Log.d(Const.Tag, strDownloadUrl);

        /* 构造任务对象 */
        DownloadAppFileTask downloadTask = new DownloadAppFileTask(
                DataCenter.getInstance().getApplicationContext(), cb);

        // The task is fully configured before the duplicate check, so each branch below can hand
        // the same object straight to TaskManager.
        downloadTask.setUrl(strDownloadUrl);
        downloadTask.setSavePath(Settings.getAppDownloadPath(appContext));
        downloadTask.setAppKey(mAppInfo.appId, mAppInfo.name);
        downloadTask.setAppBitmap(mAppInfo.iconBitmap);

        /* 检查当前状态 */
        DownloadInfoList downloadList = DataCenter.getInstance().listDownload;
        // The full download URL, including its session and status query parameters, is the lookup
        // key, so a record is found only if an earlier task used the identical URL string.
        DownloadInfo dInfo = null;
        if (downloadList != null) {
            dInfo = downloadList.getDownloadInfoByUrl(strDownloadUrl);
        }

        /* 开始新任务 */
        if (dInfo != null) {
            // A nonzero cookie means the earlier task can be resumed, so the new task object is
            // attached to it through continueTask. A zero cookie marks the record as stale, so it
            // is removed by app key and a new task is added instead.
            if (dInfo.nCookie != 0) {
                /* 原有的任务可以继续 */
                TaskManager.continueTask(dInfo.nCookie, downloadTask, null,
                        false);
            } else {
                /* 原有的任务已经删除 */
                downloadList.deleteDownloadInfo(dInfo.strAppKey);
                TaskManager.addTask(downloadTask, null,
                        false);
            }
        } else {
            TaskManager.addTask(downloadTask, null,
                    false);
        }
        
    }

    /**
     * Convenience overload that always allows the re-download prompt when the file is missing or
     * invalid.
     */
    public static void installApk(Activity ac, ICallBack cb,
            String strApkPath) {
        
        installApk(ac, cb, strApkPath, true);

    }
    
    /**
     * 重新下载文件
     * @param dInfo
     * @param ac
     * @param cb
     */
    private static void reDownloadApk(DownloadInfo dInfo, Activity ac, ICallBack cb){

        if (dInfo != null) {

            NotificationManager updateNotificationManager = (NotificationManager) ac.getApplicationContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);
            // The download notification is cancelled using the task cookie as its id, which clears
            // it before the record is deleted and replaced.
            updateNotificationManager.cancel(dInfo.nCookie);
            DownloadInfoList listDownload = DataCenter.getInstance().listDownload;
            // Deleting the record by app key first keeps the list from holding the old entry
            // alongside the new task for the same app.
            listDownload.deleteDownloadInfo(dInfo.strAppKey);

            /* 构造任务对象 */
            DownloadAppFileTask downloadTask = new DownloadAppFileTask(
                    DataCenter.getInstance().getApplicationContext(), cb);

            downloadTask.setUrl(dInfo.strFileUrl);
            downloadTask.setSavePath(Settings.getAppDownloadPath(ac.getApplicationContext()));
            // setContinue(false) makes the task start from scratch instead of resuming the missing
            // or damaged partial file.
            downloadTask.setContinue(false);
            downloadTask.setAppKey(dInfo.strAppKey, dInfo.strFileTitle);
            downloadTask.setAppBitmap(dInfo.bitmap);
            TaskManager.addTask(downloadTask, null,
                    false);
            
            dInfo.nStatus = 0;
        }
        
    }
    
    /**
     * 安装应用程序
     * 
     * @param ac
     *            activity
     * @param cb
     *            回调
     * @param strApkPath
     *            程序所在的本地目录
     */
    public static void installApk(final Activity ac, final ICallBack cb,
            final String strApkPath, boolean bShowMessageBox) {
        
        // A null path returns silently, without showing any dialog.
        if (strApkPath == null) {
            return;
        } 
        
        // When the file is missing, the user can optionally be asked whether to download it again.
        // Confirming looks up the record by its local path and re-downloads it, and cancelling
        // does nothing.
        if (!FileHelper.isExistFile(strApkPath)) {
            /* 文件不存在 */
            if (bShowMessageBox) {
                DialogInterface.OnClickListener DialogConfirmListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /* 重新下载文件 */
                        DownloadInfo dInfo = DataCenter.getInstance().listDownload.getDownloadInfoByPath(strApkPath);
                        // A path with no matching download record cannot be re-downloaded, so
                        // confirming then has no effect.
                        if (dInfo != null) {
                            reDownloadApk(dInfo, ac, cb);
                        }
                    }

                };

                DialogInterface.OnClickListener DialogCancleListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }

                };

                MessageBox msgBox = new MessageBox(ac);
                msgBox.showConfirmDialog("\u63d0\u793a",
                        "\u6587\u4ef6\u5df2\u7ecf\u4e0d\u5b58\u5728\uff0c\u662f\u5426\u8981\u91cd\u65b0\u4e0b\u8f7d?",
                        DialogConfirmListener, DialogCancleListener);
            }
            
            // Returns without installing whether or not the prompt was shown.
            return;
        } 
        
        // The file exists but fails the APK validity check. The same confirm flow as the
        // missing-file case follows, only with a different message.
        if (!ApkHelper.isValidApk(strApkPath)) {
            /* 无效的应用程序 */
            if (bShowMessageBox) {
                DialogInterface.OnClickListener DialogConfirmListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /* 重新下载文件 */
                        DownloadInfo dInfo = DataCenter.getInstance().listDownload.getDownloadInfoByPath(strApkPath);
                        if (dInfo != null) {
                            reDownloadApk(dInfo, ac, cb);
                        }
                    }

                };

                DialogInterface.OnClickListener DialogCancleListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }

                };

                MessageBox msgBox = new MessageBox(ac);
                msgBox.showConfirmDialog("\u63d0\u793a",
                        "\u6587\u4ef6\u5df2\u7ecf\u88ab\u635f\u574f\uff0c\u662f\u5426\u8981\u91cd\u65b0\u4e0b\u8f7d?",
                        DialogConfirmListener, DialogCancleListener);
            }
            
            return;
        }
        
        /* 安装程序 */
        ApkHelper.installApk(ac, strApkPath);
        
        return;
    }

    /**
     * dp转px
     * 
     * @param dipValue
     * @return
     */
    public static int dp2px(float dipValue) {
        // Returns 0 while DataCenter has no application context.
        int px2 = 0;

        Context ctx = DataCenter.getInstance().getApplicationContext();
        if (ctx == null) {
            return px2;
        }
        
        float scale = ctx.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive values to the nearest pixel. For example,
        // 3dp at density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5.
        px2 = (int) (dipValue * scale + 0.5f);

        return px2;

    }

    /**
     * px转dip
     * 
     * @param pxValue
     * @return
     */
    public static int px2dp(float pxValue) {
        int dip = 0;

        Context ctx = DataCenter.getInstance().getApplicationContext();
        if (ctx == null) {
            return dip;
        }
        
        float scale = ctx.getResources().getDisplayMetrics().density;
        // The inverse conversion rounds the same way. For example, 5px at density 1.5 gives 3.33 +
        // 0.5 = 3.83, which becomes 3.
        dip = (int) (pxValue / scale + 0.5f);
        return dip;
    }
    
    /**
     * String判断
     * 
     * @param str
     * @return
     */
    public static boolean isEmpty(String str) {
        boolean bReturn = false;
        
        // Whitespace-only input counts as empty, so "  " returns true, the same as null.
        if (str == null || str.trim().equalsIgnoreCase("")) {
            bReturn = true;
        } else {
            bReturn = false;
        }
        
        return bReturn;
    }

    /**
     * 从url中读取资源
     * 
     * @param strUrl
     * @return
     */
    public static String readFromUrl(String strUrl) {
        String strResponse = null;
        InputStream is = null;

        if (is == null) {
            try {
                // Any failure while opening the URL returns null, including a malformed address or
                // content that is not an InputStream.
                URL url = new URL(strUrl);
                is = (InputStream) url.getContent();
            } catch (Exception e) {
                return null;
            }
        }

        try {
            strResponse = "";
            // Lines are decoded as UTF-8 and joined without separators, so line breaks are lost.
            // Any read error turns the result into null rather than a partial string.
            BufferedReader breader = new BufferedReader(new InputStreamReader(
                    is, "utf8"));
            String strLine = breader.readLine();

            while (strLine != null) {
                strResponse += strLine;
                strLine = breader.readLine();
            }

        } catch (Exception e) {
            strResponse = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return strResponse;
    }

    /**
     * 读取文件操作
     * 
     * @param fileName
     *            file/文件夹下的文件名，不支持读取文件夹
     * @return 文件的数据
     */
    public static String readFile(String fileName) {
        String content = null;

        // Files are kept in a fixed external-storage directory that is created on first use. If
        // the directory cannot be created, the method returns null.
        File path = new File("/sdcard/snda/rmd/file/");
        if (!path.exists()) {
            if (!path.mkdirs()) {
                return content;
            }
        }

        File file = new File(path, fileName);
        // A missing file returns null. Read errors also leave null, because content is set only
        // after the loop finishes.
        if (!file.exists()) {
            return content;
        }

        BufferedReader br = null;
        try {
            StringBuffer sb = new StringBuffer();
            String line;
            br = new BufferedReader(new FileReader(file));
            // readLine strips line terminators, so a file with lines "a" and "b" comes back as
            // "ab".
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            content = sb.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return content;
    }

    /**
     * 写文件操作
     * 
     * @param contents
     *            文件内容
     * @param fileName
     *            file/文件夹下的文件名，不支持写入文件夹
     * @return
     */
    public static boolean writeFile(String contents, String fileName) {
        File path = new File("/sdcard/snda/rmd/file/");
        if (!path.exists()) {
            if (!path.mkdirs()) {
                return false;
            }
        }

        boolean bResult = false;
        BufferedWriter writer = null;
        try {
            File file = new File(path, fileName);
            // FileWriter truncates an existing file, so contents replace any earlier data. The
            // method returns true only when write and flush both succeed.
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(contents);
            writer.flush();
            bResult = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bResult;
    }

    /**
     * 获取图片
     * 
     * @param strImageUrl
     *            图片url
     * @return Bitmap
     */
    public static Bitmap fetchImage(String strImageUrl) {
        Bitmap bitmapImage = null;

        Context ctx = DataCenter.getInstance().getApplicationContext();
        if (ctx == null) {
            return bitmapImage;
        }

        // Loading and caching are delegated to ImageHelper, with the app's image directory as the
        // cache location. The result is null while no application context is set.
        bitmapImage = ImageHelper.fetchImage(strImageUrl,
                Settings.getAppImagePath(ctx));
        return bitmapImage;
    }

    /**
     * The whole array is compressed in memory, and any failure is rethrown wrapped in a plain
     * Exception carrying the cause.
     */
    public static byte[] gzip(byte[] content) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gout = null;

        try {
            gout = new GZIPOutputStream(out);
            gout.write(content);
            // finish writes the gzip trailer, so toByteArray must come after it to return a
            // complete stream.
            gout.finish();
            gout.close();
            out.close();
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception("gzip failed", e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("gzip failed", e);
        }
    }

    public static String getSession() {
        // The plain text is IMEI, IMSI and SD id joined by pipes, for example "a|b|c". It is then
        // 3DES-encrypted with a fixed key and hex-encoded.
        String strSession = DeviceInfo.getInstance().getIMEI() + "|";
        strSession = strSession + DeviceInfo.getInstance().getIMSI() + "|";
        strSession = strSession + DataCenter.getInstance().strSdId;

        try {
            strSession = ThreeDES.byte2hex(ThreeDES.encrypt(
                    "REPLACE_WITH_24BYTE_KEY!".getBytes("utf-8"),
                    strSession.getBytes("utf-8")));
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the session falls back to an empty string instead of throwing.
            strSession = "";
        }

        return strSession;
    }

    /**
     * 获取参数列表
     * 
     * @param ctx
     * @return
     */
    public static Bundle getCommonParams(Context ctx) {
        Bundle params = new Bundle();

        params.putString("appid", String.valueOf(DataCenter.getInstance().strAppId));
        params.putString("ostype", Const.OSTYPE_ANDROID);
        // username and sdid hold the encrypted hex strings from PrefUtil, not the raw phone number
        // or SD id.
        params.putString("username", PrefUtil.getPhoneNum(ctx));
        params.putString("sdid", PrefUtil.getSdid(ctx));
        params.putString("imei", DeviceInfo.getInstance().getIMEI());
        params.putString("sdk_v", Const.SDK_VERSION);
        params.putString("sdk_sub_v", Const.SDK_SUB_VERSION);
        params.putString("v", Const.INTERFACE_V);

        // A fresh session string is computed on every call from the current device and DataCenter
        // values.
        String strSession = MiscUtil.getSession();
        params.putString("session", strSession);
        return params;
    }

    /**
     * Builds a smaller set than getCommonParams: no username, sdid or imei, only the session,
     * versions and the recommended app id.
     */
    public static Bundle getDownloadParams(Context ctx, String strAppRecoId) {
        Bundle params = new Bundle();

        params.putString("appid", String.valueOf(DataCenter.getInstance().strAppId));
        params.putString("v", Const.INTERFACE_V);
        params.putString("sdk_v", Const.SDK_VERSION);
        params.putString("sdk_sub_v", Const.SDK_SUB_VERSION);

        String strSession = MiscUtil.getSession();
        params.putString("session", strSession);

        params.putString("appreco", strAppRecoId);

        return params;
    }

    /**
     * 得到downloadurl
     * 
     * @param appInfo
     * @return
     */
    public static String getDownloadUrl(AppInfo appInfo) {
        // A null app info yields an empty string rather than null.
        String strDownloadUrl = "";

        if (appInfo == null) {
            return strDownloadUrl;
        }

        // The base URL gets a query string appended with "?", so it is expected to carry no query
        // of its own.
        strDownloadUrl = appInfo.downloadUrl + "?";
        strDownloadUrl += "appid=" + DataCenter.getInstance().strAppId;
        strDownloadUrl += "&v=" + Const.INTERFACE_V;
        strDownloadUrl += "&sdk_v=" + Const.SDK_VERSION;
        strDownloadUrl += "&sdk_sub_v=" + Const.SDK_SUB_VERSION;

        String strSession = MiscUtil.getSession();
        strDownloadUrl += ("&session=" + strSession);

        strDownloadUrl += "&appreco=" + appInfo.appId;
        // A status parameter is added only for the not-installed and update-available states. Any
        // other install state sends no status.
        if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL) {
            strDownloadUrl += "&status=install";
        } else if (appInfo.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
            strDownloadUrl += "&status=update";
        }

        return strDownloadUrl;
    }

    /**
     * 获取应用列表信息的参数
     * 
     * @param ctx
     * @return
     */
    public static Bundle getAppListParams(Context ctx) {
        Bundle params = getCommonParams(ctx);

        // Reports the version code of the host package itself, looked up through ApkHelper.
        params.putString("versioncode", String.valueOf(ApkHelper
                .getAppVersionCode(ctx, ctx.getPackageName())));
        String strChannelId = DataCenter.getInstance().strChannelId;
        // The channel id is sent only when non-blank, encrypted in the same way as the session. If
        // encoding fails, an empty channelid is still sent.
        if (strChannelId != null && !strChannelId.trim().equalsIgnoreCase("")) {
            String strEncryptChannelId = "";
            try {
                strEncryptChannelId = ThreeDES.byte2hex(ThreeDES.encrypt(
                        "REPLACE_WITH_24BYTE_KEY!".getBytes("utf-8"),
                        strChannelId.getBytes("utf-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            params.putString("channelid", strEncryptChannelId);
        }

        /* 去除掉不在应用列表中的手机应用程序 */
        String strPkgNames = PrefUtil.getRmdAppPkgNames(ctx);
        // paknames is left out when none of the cached package names are installed as user apps.
        if (strPkgNames == null || "".equals(strPkgNames.trim())) {
            // 忽略
        } else {
            params.putString("paknames", strPkgNames);
        }

        return params;
    }

    /**
     * 通知Notify的参数
     * 
     * @param ctx
     * @return
     */
    public static Bundle getNotifyParams(Context ctx) {
        Bundle params = getCommonParams(ctx);

        // Sets the same interface version value that getCommonParams already put under "v".
        params.putString("v", Const.INTERFACE_V);
        params.putString("timestamp", "timestamp");

        return params;
    }

    /**
     * 获取image在cache中的路径
     * 
     * @param strUrl
     *            image的url路径
     * @return
     */
    public static String getImageCachedPath(String strUrl) {
        File fileCached = null;
        Context ctx = DataCenter.getInstance().getApplicationContext();
        if (ctx == null) {
            return null;
        }

        // FileProxy maps the URL to its cache file inside the app image directory.
        // getBitmapFromPath checks that the file exists, so a path with no file behind it yields a
        // null bitmap there.
        FileProxy fProxy = new FileProxy(strUrl, Settings.getAppImagePath(ctx));
        fileCached = fProxy.getCachedFile();
        return fileCached.getAbsolutePath();
    }

    /**
     * 通过路径获取bitmap
     * 
     * @param strImagePath
     *            bitmap在sdcard上的路径
     * @return Bitmap
     */
    public static Bitmap getBitmapFromPath(String strImagePath) {
        Bitmap bitmap = null;
        File imageFile = new File(strImagePath);

        // A missing file returns null without opening any stream.
        if (!imageFile.exists()) {
            return bitmap;
        }

        InputStream is = null;
        try {
            // 获取文件的Input流
            is = new FileInputStream(imageFile);
        } catch (FileNotFoundException e) {
            Log.d(Const.Tag, e.getMessage());
        }

        InputStream bis = new BufferedInputStream(is);
        bis.mark(0);
        // 生成bitmap
        bitmap = BitmapFactory.decodeStream(is);
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    /**
     * 获取图片的Bitmap对象
     * 
     * @param strUrl
     *            图片的url
     * @return
     */
    public static Bitmap getImageCachedBitmap(String strUrl) {
        String strCachedPath = getImageCachedPath(strUrl);
        // Null comes back only when no application context is set; otherwise decoding decides the
        // result.
        if (strCachedPath == null) {
            return null;
        }

        return getBitmapFromPath(strCachedPath);
    }

    /**
     * 是否是同一周
     * 
     * @return
     */
    public static boolean isSameWeek(long date1, long date2) {
        boolean sameweek = false;
        // A single Time object, set in the default time zone, is reused for both instants. Two
        // dates count as the same week only when both year and week number match.
        Time t1 = new Time();
        t1.set(date1);
        int y1 = t1.year;
        int w1 = t1.getWeekNumber();
        t1.set(date2);
        int y2 = t1.year;
        int w2 = t1.getWeekNumber();
        if (y1 == y2 && w1 == w2) {
            sameweek = true;
        }

        return sameweek;
    }

    /**
     * 通过名称获取布局文件的ID
     * 
     * @param context
     * @param name
     * @return
     */
    public static int getLayoutResIDByName(Context context, String name) {
        // getIdentifier resolves the name at run time within the app's own package and returns 0
        // when no resource of that name and type exists. The helpers below follow the same rule
        // for other resource types.
        return context.getResources().getIdentifier(name, "layout",
                context.getPackageName());
    }

    /**
     * 通过名称获取控件的ID
     * 
     * @param context
     * @param name
     * @return
     */
    public static int getIdResIDByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "id",
                context.getPackageName());
    }

    /**
     * 通过名称获取字符串资源的ID
     * 
     * @param context
     * @param name
     * @return
     */
    public static int getStringResIDByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "string",
                context.getPackageName());
    }

    /**
     * 通过名称获取Drawable资源的ID
     * 
     * @param context
     * @param name
     * @return
     */
    public static int getDrawableResIDByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable",
                context.getPackageName());
    }

    /**
     * Looks up raw resources the same way and likewise returns 0 when the name is not found.
     */
    public static int getRawResIDByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "raw",
                context.getPackageName());
    }

}
