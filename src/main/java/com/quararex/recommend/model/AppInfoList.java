/*
 * Keeps an ordered list of AppInfo keyed by appId, where the stored id is trimmed and then
 * compared case-insensitively. New entries go to the front. Adding an id that is already present
 * copies the new values onto the stored object instead of adding a second entry. Entries can be
 * removed by id or by package name, and getListArrayData hands out the backing list itself, so
 * changes made by callers show up here.
 */
package com.quararex.recommend.model;

import java.util.ArrayList;
import java.util.List;

public class AppInfoList {
	private List<AppInfo> listAppInfo = null;
	
	public AppInfoList() {
		listAppInfo = new ArrayList<AppInfo>();
	}
	
	/**
	 * 取长度
	 */
	public int getSize() {
		return listAppInfo.size();
	}
	
	/**
	 * 清空数据
	 */
	public void clear() {
		listAppInfo.clear();
	}
	
	/**
	 * 取得指定位置的数据
	 */
	public AppInfo getAt(int position) {
		return listAppInfo.get(position);
	}
	
	/**
	 * 更新app信息
	 */
	public void updateAppInfo(AppInfo appInfo) {
		// Needs an entry with this id to exist; addAppInfo calls this only after finding one.
		// isNew is not copied, so the stored entry keeps its own flag.
		AppInfo dInfo = getAppInfo(appInfo.appId);
		dInfo.appId = appInfo.appId; 
		dInfo.author = appInfo.author; 
		dInfo.createTime = appInfo.createTime;
		dInfo.desc = appInfo.desc;
		dInfo.downloadNum = appInfo.downloadNum;
		dInfo.downloadUrl = appInfo.downloadUrl;
		dInfo.iconUrl = appInfo.iconUrl;
		dInfo.iconBitmap = appInfo.iconBitmap;
		dInfo.installStatus = appInfo.installStatus;
		dInfo.language = appInfo.language;
		dInfo.name = appInfo.name;
		dInfo.pkgName = appInfo.pkgName;
		dInfo.pkgSize = appInfo.pkgSize;
		dInfo.pkgVersionCode = appInfo.pkgVersionCode;
		dInfo.pkgVersionName = appInfo.pkgVersionName;
		dInfo.screenShotUrl = appInfo.screenShotUrl;
		dInfo.sortNo = appInfo.sortNo;
	}
	
	public AppInfo getAppInfo(String strAppId) {
		for (int i = 0; i < listAppInfo.size(); i++) {
			AppInfo dInfo = listAppInfo.get(i);
			// Only the stored id is trimmed: a stored " a1 " matches "A1", but a padded argument
			// such as " A1" does not match a stored "A1".
			if ((dInfo != null) && dInfo.appId.trim().equalsIgnoreCase(strAppId)) {
				return dInfo;
			}
		}
		return null;
	}
	
	/**
	 * 增加指定的AppInfo
	 */
	public void addAppInfo(AppInfo data) {
		if (data != null) {
			AppInfo dInfo = getAppInfo(data.appId);
			if (dInfo == null) {
				// Index 0 keeps the most recently added app first.
				listAppInfo.add(0, data);
			}else{
				updateAppInfo(data); //更新列表中信息
			}
		}
	}
	
	/**
	 * 删除指定的AppInfo
	 */
	public void deleteAppInfoById(String strAppId) {
		for (int i = 0; i < listAppInfo.size(); i++) {
			AppInfo dInfo = listAppInfo.get(i);
			if (dInfo != null && dInfo.appId.trim().equalsIgnoreCase(strAppId)) {
				listAppInfo.remove(i);
			}
		}
	}
	
	/**
	 * 删除指定的 包名为 strAppPkgName的AppInfo
	 */
	public void deleteAppInfoByPkgName(String strAppPkgName) {
		for (int i = 0; i < listAppInfo.size(); i++) {
			AppInfo dInfo = listAppInfo.get(i);
			if (dInfo != null && dInfo.pkgName.trim().equalsIgnoreCase(strAppPkgName)) {
				// i-- keeps the index on the element that shifted into the removed slot, so
				// consecutive matches are all removed.
				listAppInfo.remove(i--);
			}
		}
	}
	
	/**
	 * 获得列表结构的数据
	 */
	public ArrayList<AppInfo> getListArrayData() {
		// The cast holds because the constructor always creates an ArrayList; callers get the live
		// list, not a copy.
		return (ArrayList<AppInfo>) listAppInfo;
	}
}
