/*
 * Holds one recommended app as ProtocalProxy.parseSoftWare fills it from the server's JSON, with
 * every server field kept as text, plus an install state that refreshState sets from the installed
 * packages. Sorting a list of these uses that state first and then the numeric sort number, so
 * refreshState has to run on each entry before sorting if the order is to match the device.
 */
package com.quararex.sdw.woa.recommend.bin;

import android.content.Context;

import com.quararex.sdw.woa.recommend.util.AppUtil;

/**
 * One recommended software entry. The natural order follows the install state the way the
 * recommend SDK's AppInfo does (update first, then not installed, then installed), then the sort
 * number, smallest first.
 */
public class SoftWare implements Comparable<SoftWare> {

	/**
	 * Each text field is filled from the JSON key of the same name; optString turns a missing key
	 * into an empty string, so parsed entries hold "" there rather than null.
	 */
	private String appDesc;
	private String appid;
	private String appName;
	private String appPicturePath;
	private String appRatingLevel;
	private String appSize;
	/**
	 * Kept as text; within this class only compareTo reads it, through sortNumber, so a value that
	 * does not parse counts as 0.
	 */
	private String appSortNO;
	private String appState;
	private String appVersion;
	private String appIconPath;
	private String appPkgName;
	private String appPkgVersionName;
	/**
	 * refreshState passes this, together with appPkgName, to AppUtil.check as the text the server
	 * sent.
	 */
	private String appPkgVersionCode;
	private String appLanguage;
	private String appDownPath;
	private String appCreateTime;
	private String appscreenshoturl;
	private String appDownNum;
	private String appType;
	private String appauthor;

	/** 截图的类型(0为横屏，1为竖屏) */
	private int appImgType;

	/** 安装状态：1 已安装，2 未安装，3 有更新 */
	private int softstate = AppUtil.STATE_NO_INSTALL;

	/**
	 * Checks the installed packages again and keeps the result as the state.
	 */
	public int refreshState(Context context) {
		// The result replaces softstate, so the next compareTo uses it; until this runs, the state
		// is the not-installed default or whatever setSoftstate last gave.
		softstate = AppUtil.check(context, appPkgName, appPkgVersionCode);
		return softstate;
	}

	@Override
	public int compareTo(SoftWare another) {
		if (softstate != another.softstate) {
			// A higher state sorts first: with this entry at 3 (update) and another at 1
			// (installed), 1 - 3 = -2, so this entry comes first.
			return another.softstate - softstate;
		}
		// With equal states the sort numbers go in ascending order: "2" against " 5 " gives 2 - 5
		// = -3.
		return sortNumber(appSortNO) - sortNumber(another.appSortNO);
	}

	private static int sortNumber(String sortNO) {
		try {
			// trim lets padded text such as " 7 " parse; a null field throws here and is caught,
			// the same as any non-number.
			return Integer.parseInt(sortNO.trim());
		} catch (Exception e) {
			// A missing or unreadable sort number becomes 0, so within the same state it sorts
			// ahead of every positive number.
			return 0;
		}
	}

	public int getSoftstate() {
		return softstate;
	}

	/**
	 * Sets the state without looking at the packages; the next refreshState overwrites it.
	 */
	public void setSoftstate(int softstate) {
		this.softstate = softstate;
	}

	public int getAppImgType() {
		return appImgType;
	}

	public void setAppImgType(int appImgType) {
		this.appImgType = appImgType;
	}

	public String getAppDesc() {
		return appDesc;
	}

	public void setAppDesc(String appDesc) {
		this.appDesc = appDesc;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppPicturePath() {
		return appPicturePath;
	}

	public void setAppPicturePath(String appPicturePath) {
		this.appPicturePath = appPicturePath;
	}

	public void setAppRatingLevel(String appRatingLevel) {
		this.appRatingLevel = appRatingLevel;
	}

	public String getAppSize() {
		return appSize;
	}

	public void setAppSize(String appSize) {
		this.appSize = appSize;
	}

	public void setAppSortNO(String appSortNO) {
		this.appSortNO = appSortNO;
	}

	public void setAppState(String appState) {
		this.appState = appState;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAppIconPath() {
		return appIconPath;
	}

	public void setAppIconPath(String appIconPath) {
		this.appIconPath = appIconPath;
	}

	public String getAppPkgName() {
		return appPkgName;
	}

	public void setAppPkgName(String appPkgName) {
		this.appPkgName = appPkgName;
	}

	public void setAppPkgVersionName(String appPkgVersionName) {
		this.appPkgVersionName = appPkgVersionName;
	}

	public String getAppPkgVersionCode() {
		return appPkgVersionCode;
	}

	public void setAppPkgVersionCode(String appPkgVersionCode) {
		this.appPkgVersionCode = appPkgVersionCode;
	}

	public String getAppLanguage() {
		return appLanguage;
	}

	public void setAppLanguage(String appLanguage) {
		this.appLanguage = appLanguage;
	}

	public String getAppDownPath() {
		return appDownPath;
	}

	public void setAppDownPath(String appDownPath) {
		this.appDownPath = appDownPath;
	}

	public String getAppCreateTime() {
		return appCreateTime;
	}

	public void setAppCreateTime(String appCreateTime) {
		this.appCreateTime = appCreateTime;
	}

	public void setAppscreenshoturl(String appscreenshoturl) {
		this.appscreenshoturl = appscreenshoturl;
	}

	public String getAppDownNum() {
		return appDownNum;
	}

	public void setAppDownNum(String appDownNum) {
		this.appDownNum = appDownNum;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public String getAppauthor() {
		return appauthor;
	}

	public void setAppauthor(String appauthor) {
		this.appauthor = appauthor;
	}
}
