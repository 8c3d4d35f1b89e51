/*
 * Stores timestamps and a package-name list in the private "recommend_pref" SharedPreferences
 * file, and encrypts device identifiers for requests. setCacheTime saves a time as a decimal
 * string of milliseconds and getCacheTime reads it back as a long, with named wrappers for each
 * key. getRmdAppPkgNames intersects the cached pipe-separated name list with the installed
 * non-system packages. getPhoneNum and getSdid turn DataCenter values into 3DES hex strings using
 * a fixed key.
 */
package com.quararex.recommend.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.quararex.recommend.db.DataCenter;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

public class PrefUtil {
    /**
     * 将当前时间保存为指定键的缓存时间
     * 
     * @param context
     * @param strKey
     */
    public static void setCacheTime(Context context, String strKey) {
        SharedPreferences pref = context.getSharedPreferences("recommend_pref",
                Context.MODE_PRIVATE);
        // The time is stored as a string, for example "1700000000000", and getCacheTime parses it
        // back.
        long nCurrentTime = System.currentTimeMillis();
        pref.edit().putString(strKey, String.valueOf(nCurrentTime)).commit();
    }

    /**
     * 读取指定键的缓存时间，没有则返回0
     * 
     * @param context
     * @param strKey
     * @return
     */
    public static long getCacheTime(Context context, String strKey) {
        long nPrevTime = 0;

        SharedPreferences pref = context.getSharedPreferences("recommend_pref",
                Context.MODE_PRIVATE);
        String strTime = pref.getString(strKey, "");
        // A blank stored value yields 0, which callers see as never cached. A value that is not a
        // decimal number makes parseLong throw NumberFormatException.
        if (!strTime.trim().equalsIgnoreCase("") && strTime != null) {
            nPrevTime = Long.parseLong(strTime);
        }

        return nPrevTime;
    }

    /**
     * 设置应用的列表缓存时间
     * 
     * @param context
     */
    public static void setAppNameListCacheTime(Context context) {
        setCacheTime(context, "time_getappname");
    }

    /**
     * 获取应用的列表缓存时间
     * 
     * @param context
     * @return
     */
    public static long getAppNameListCacheTime(Context context) {
        return getCacheTime(context, "time_getappname");
    }

    /**
     * 设置应用列表
     * 
     * @param context
     * @param strList
     */
    public static void setAppNameList(Context context, String strList) {
        SharedPreferences pref = context.getSharedPreferences("recommend_pref",
                Context.MODE_PRIVATE);
        // The list is stored as given. getRmdAppPkgNames later splits it on "|", so names are
        // expected to be pipe-separated.
        pref.edit().putString("apppkg_names", strList).commit();
    }

    /**
     * 获取应用列表
     * 
     * @param context
     * @return
     */
    public static String getAppNameList(Context context) {
        SharedPreferences pref = context.getSharedPreferences("recommend_pref",
                Context.MODE_PRIVATE);
        String strList = pref.getString("apppkg_names", "");
        // A blank stored list is normalised to the empty string.
        if (strList.trim().equalsIgnoreCase("") || strList == null) {
            strList = "";
        }
        return strList;
    }

    public static String getRmdAppPkgNames(Context context) {
        // The split uses a literal pipe, so "a|b" gives the two names a and b.
        String[] allAppPkgNames = getAppNameList(context).split("\\|");
        if (allAppPkgNames == null) {
            return null;
        }
        
        if (allAppPkgNames.length == 0) {
            return null;
        }

        List<String> list = Arrays.asList(allAppPkgNames);
        StringBuffer sb = new StringBuffer();
        List<PackageInfo> paklist = context.getPackageManager()
                .getInstalledPackages(0);
        for (int i = 0; i < paklist.size(); i++) {
            PackageInfo pak = paklist.get(i);
            // 判断是否为非系统预装的应用程序
            if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                // 添加自己已经安装的应用程序
                if (list.contains(pak.packageName)) {
                    // Matches are joined with ":" rather than "|". For example, installed packages
                    // a and b give "a:b", and no matches give "".
                    if (sb.length() > 0) {
                        sb.append(":");
                    }
                    sb.append(pak.packageName);
                }
            }
        }

        return sb.toString();
    }

    /**
     * setAppListCacheTime
     * 
     * @param context
     */
    public static void setAppListCacheTime(Context context) {
        setCacheTime(context, "time_getapplist");
    }
    
    /**
     * 将应用列表缓存时间设置为指定值
     * @param context
     * @param nTime
     */
    public static void setAppListCacheTime(Context context, int nTime) {
        // This overload stores the given value instead of the current time. For example, storing 0
        // makes getAppListCacheTime report that the list was never cached.
        SharedPreferences pref = context.getSharedPreferences("recommend_pref",
                Context.MODE_PRIVATE);
        pref.edit().putString("time_getapplist", String.valueOf(nTime)).commit();
    }

    /**
     * 获取应用列表缓存时间
     * 
     * @param context
     * @return
     */
    public static long getAppListCacheTime(Context context) {
        return getCacheTime(context, "time_getapplist");
    }


    /**
     * 行为记录缓存时间
     * 
     * @param context
     */
    public static void setActionLogCacheTime(Context context) {
        setCacheTime(context, "time_uploadactionlog");
    }

    /**
     * getActionLogCacheTime
     * 
     * @param context
     * @return
     */
    public static long getActionLogCacheTime(Context context) {
        return getCacheTime(context, "time_uploadactionlog");
    }

    /**
     * setNotifyCacheTime
     * 
     * @param context
     */
    public static void setNotifyCacheTime(Context context) {
        setCacheTime(context, "time_notifyad");
    }

    /**
     * getNotifyCacheTime
     * 
     * @param context
     * @return
     */
    public static long getNotifyCacheTime(Context context) {
        return getCacheTime(context, "time_notifyad");
    }

    /**
     * notifyCacheTimestamp
     * 
     * @param context
     * @param strTimeStamp
     */
    public static void setNotifyCacheTimestamp(Context context,
            String strTimeStamp) {
        SharedPreferences pref = context.getSharedPreferences("recommend_pref",
                Context.MODE_PRIVATE);
        // The string is stored as given but read back through getCacheTime, so it must be a
        // decimal number or reading it will throw.
        pref.edit().putString("timestamp_notify", strTimeStamp)
                .commit();
    }

    /**
     * getNotifyCacheTimestamp
     * 
     * @param context
     * @return
     */
    public static long getNotifyCacheTimestamp(Context context) {
        return getCacheTime(context, "timestamp_notify");
    }

    /**
     * 获取手机号
     * 
     * @param context
     * @return
     */
    public static String getPhoneNum(Context context) {
        String strPhoneNum = DataCenter.getInstance().strPhoneNum;
        // Only a non-empty number is encrypted with the fixed key and hex-encoded. An empty
        // number, or an encoding failure, returns "".
        if (!"".equals(strPhoneNum)) {
            try {
                byte[] encodeByte = ThreeDES.encrypt(
                        "REPLACE_WITH_24BYTE_KEY!".getBytes("utf-8"),
                        strPhoneNum.getBytes("utf-8"));

                return ThreeDES.byte2hex(encodeByte);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return "";

    }

    /**
     * 获取SDID
     * 
     * @param context
     * @return
     */
    public static String getSdid(Context context) {
        // Uses the same scheme as getPhoneNum: an empty SD id or an encoding failure yields ""
        // instead of an encrypted value.
        String strSdid = DataCenter.getInstance().strSdId;

        String endcryptedSdid = "";
        if (!"".equals(strSdid)) {
            try {
                byte[] encodeByte = ThreeDES.encrypt(
                        "REPLACE_WITH_24BYTE_KEY!".getBytes("utf-8"),
                        strSdid.getBytes("utf-8"));

                endcryptedSdid = ThreeDES.byte2hex(encodeByte);
            } catch (UnsupportedEncodingException e) {
            }
        }
        return endcryptedSdid;
    }
}
