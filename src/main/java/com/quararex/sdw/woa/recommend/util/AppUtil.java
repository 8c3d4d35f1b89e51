/*
 * Decides whether a recommended app is installed, not installed, or has a newer version, and
 * filters a stored list of recommended package names down to the ones installed on the device. A
 * static, soft-referenced list of non-system packages is shared by getSDKVersion and check. Either
 * one rebuilds it through refresh when it is empty or has been cleared. checkSoftStatus and
 * getAppVersionCode ask the PackageManager about a single package instead. judgeFileExist looks
 * for a file by name in a fixed directory and creates that directory first.
 */
package com.quararex.sdw.woa.recommend.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppUtil {

	public static final int STATE_INSTALLED = 1;
	public static final int STATE_NO_INSTALL = 2;
	public static final int STATE_HAS_UPDATE = 3;

	/**
	 * Shared by all instances and static callers; the SoftReference may be cleared under memory
	 * pressure, so every reader treats a null get() as a reason to call refresh.
	 */
	private static SoftReference<List<PackageInfo>> softRefappList;

	/**
	 * An instance only serves to fill the shared cache; getSDKVersion is the one instance method.
	 */
	public AppUtil(Context context) {
		refresh(context);
	}

	public static List<PackageInfo> refresh(Context context) {
		List<PackageInfo> appList = getAllApps(context);
		softRefappList = new SoftReference<List<PackageInfo>>(appList);
		return appList;
	}

	/**
	 * Returns the versionCode of the first cached non-system package whose name matches ignoring
	 * case, else 0, so system apps and missing apps both give 0.
	 */
	public int getSDKVersion(Context context, String pkgname) {
		List<PackageInfo> appList = softRefappList == null ? null : softRefappList.get();
		if (appList == null)
			appList = refresh(context);
		int result = 0;
		for (int j = 0; j < appList.size(); j++) {
			PackageInfo pinfo = appList.get(j);
			if (pkgname.equalsIgnoreCase(pinfo.applicationInfo.packageName)) {
				result = pinfo.versionCode;
				break;
			}
		}

		return result;

	}

	/**
	 * The AND with FLAG_SYSTEM is either 0 or the flag itself, so the <= 0 test keeps only
	 * packages without the system flag.
	 */
	private static List<PackageInfo> getAllApps(Context context) {
		List<PackageInfo> apps = new ArrayList<PackageInfo>();
		PackageManager pManager = context.getPackageManager();
		// 获取手机内所有应用
		List<PackageInfo> paklist = pManager.getInstalledPackages(0);
		for (int i = 0; i < paklist.size(); i++) {
			PackageInfo pak = paklist.get(i);
			// 判断是否为非系统应用
			if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
				apps.add(pak);
			}
		}
		return apps;
	}

	/**
	 * The context is unused; only a regular file whose name matches ignoring case counts, and a
	 * directory with that name is skipped.
	 */
	public static boolean judgeFileExist(Context context, String filename) {
		boolean result = false;
		String path = Constants.SD_FILE_PATH;
		File file = new File(path);
		// The result of mkdir is ignored; if the directory still does not exist, listFiles returns
		// null and the method returns false.
		if (!file.exists()) {
			file.mkdir();
		}
		File[] files = file.listFiles(); // 返回/sdcard/sdwoa/目录下的文件
		if (files == null) {
			return false;
		}

		for (int i = 0; i < files.length; i++)// 遍历，查询
		{
			if (!files[i].isDirectory()) {
				if (files[i].getName().equalsIgnoreCase(filename)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns null when the package is not found, after printing the stack trace.
	 */
	public static PackageInfo getAppPackageInfo(Context context, String pkgName) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo;
	}

	public static int getAppVersionCode(Context context, String pkgName) {
		PackageInfo pkgInfo = getAppPackageInfo(context, pkgName);
		return (pkgInfo == null) ? 0 : pkgInfo.versionCode;
	}

	/**
	 * 
	 * @param context
	 * @param pkgName
	 * @param latestVersion
	 * @return 1 已安装,无最新版，3已安装，有更新版，2 未安装
	 */
	public static int checkSoftStatus(Context context, String pkgName, String latestVersion) {
		// Example: installed versionCode 5 with latestVersion "7" gives 3, "5" gives 1, and "abc"
		// throws NumberFormatException, which is caught, so the result stays 1.
		int result = STATE_NO_INSTALL;
		PackageInfo pkgInfo = getAppPackageInfo(context, pkgName);
		if (pkgInfo != null && pkgName.equalsIgnoreCase(pkgInfo.packageName)) {
			result = STATE_INSTALLED;
			try {
				int latestCode = Integer.parseInt(latestVersion);
				if (latestCode > pkgInfo.versionCode)
					result = STATE_HAS_UPDATE;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		return result;
	}

	/**
	 * Same outcome as checkSoftStatus, but it scans the cached non-system list, so an installed
	 * system app reports STATE_NO_INSTALL.
	 */
	public static int check(Context context, String pkgname, String latestversion) {
		int result = STATE_NO_INSTALL;

		List<PackageInfo> appList = softRefappList == null ? null : softRefappList.get();
		if (appList == null)
			appList = refresh(context);

		for (int i = 0; i < appList.size(); i++) {
			PackageInfo pinfo = appList.get(i);
			if (pkgname.equalsIgnoreCase(pinfo.applicationInfo.packageName)) {
				result = STATE_INSTALLED;
				try {
					int latestCode = Integer.parseInt(latestversion);
					if (latestCode > pinfo.versionCode)
						result = STATE_HAS_UPDATE;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}

		}
		return result;
	}

	/**
	 * A null pref falls back to the private recommend_pref file; matches are joined with ":" in
	 * installed-package order, not stored order, e.g. stored "a.b|c.d" with only c.d installed
	 * gives "c.d".
	 */
	public static String getRecommendAppPkgNames(Context context, SharedPreferences pref) {
		SharedPreferences mSharedPreferences = null;
		if (pref == null) {
			mSharedPreferences = context.getSharedPreferences(Constants.RECOMMEND_PREF_NAME,
					Context.MODE_PRIVATE);
		} else {
			mSharedPreferences = pref;
		}
		String allAppPkgNamesStr = mSharedPreferences.getString(Constants.KEY_RECOMMEND_APPPKG_NAMES,
				"");
		String[] allAppPkgNames = allAppPkgNamesStr.split(Constants.SEPARATOR_SHUGANG_RE);
		// split never returns null, and an empty stored value yields one empty element, so that
		// case passes this test and ends with an empty string rather than null.
		if(allAppPkgNames==null || allAppPkgNames.length == 0){
			return null;
		}
		List<String> list = Arrays.asList(allAppPkgNames);
		StringBuffer sb = new StringBuffer();
		PackageManager pManager = context.getPackageManager();
		List<PackageInfo> paklist = pManager.getInstalledPackages(0);
		for (int i = 0; i < paklist.size(); i++) {
			PackageInfo pak = paklist.get(i);
			// 判断是否为非系统应用
			if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
				if (list.contains(pak.packageName)) {
					if (sb.length() > 0) {
						sb.append(":");
					}
					sb.append(pak.packageName);
				}
			}
		}

		return sb.toString();
		
	}
}
