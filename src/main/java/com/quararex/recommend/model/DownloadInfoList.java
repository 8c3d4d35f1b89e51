/*
 * Holds DownloadInfo entries and looks them up by app key, file URL or local path, each compared
 * case-insensitively; a null argument yields null. Adding and deleting are synchronized on this
 * object, lookups are not. Adding a key that already exists leaves the list unchanged, unlike
 * AppInfoList, which merges the new values.
 */
package com.quararex.recommend.model;

import java.util.ArrayList;
import java.util.List;

public class DownloadInfoList {
	private List<DownloadInfo> listDownloadInfo = null;
	
	public DownloadInfoList() {
		listDownloadInfo = new ArrayList<DownloadInfo>();
	}
	
	/**
	 * 取长度
	 */
	public int getSize() {
		return listDownloadInfo.size();
	}
	
	/**
	 * 取得指定位置的数据
	 */
	public DownloadInfo getAt(int position) {
		return listDownloadInfo.get(position);
	}
	

	public DownloadInfo getDownloadInfo(String strAppKey) {
		if (null == strAppKey) {
			return null;
		}
		for (int i = 0; i < listDownloadInfo.size(); i++) {
			DownloadInfo dInfo = listDownloadInfo.get(i);
			// The stored key is compared as is, without the trimming AppInfoList applies to ids.
			if ((dInfo != null) && dInfo.strAppKey.equalsIgnoreCase(strAppKey)) {
				return dInfo;
			}
		}
		return null;
	}
	public DownloadInfo getDownloadInfoByUrl(String strUrl) {
		if (null == strUrl) {
			return null;
		}
		for (int i = 0; i < listDownloadInfo.size(); i++) {
			DownloadInfo dInfo = listDownloadInfo.get(i);
			if ((dInfo != null) && dInfo.strFileUrl.equalsIgnoreCase(strUrl)) {
				return dInfo;
			}
		}
		return null;
	}
	
	public DownloadInfo getDownloadInfoByPath(String strPath) {
		if (null == strPath) {
			return null;
		}
		for (int i = 0; i < listDownloadInfo.size(); i++) {
			DownloadInfo dInfo = listDownloadInfo.get(i);
			if ((dInfo != null) && dInfo.strLocalPath.equalsIgnoreCase(strPath)) {
				return dInfo;
			}
		}
		return null;
	}
	
	/**
	 * 增加指定的DownloadInfo
	 */
	public synchronized void addDownloadInfo(DownloadInfo data) {
		if (data != null) {
			// The lookup runs under the same lock as the insert, so two concurrent adds of one key
			// cannot both pass the check.
			DownloadInfo dInfo = getDownloadInfo(data.strAppKey);
			if (dInfo == null) {
				// Newest download goes first; a duplicate key is ignored rather than updated.
				listDownloadInfo.add(0, data);
			}
		}
	}
	
	/**
	 * 删除指定的DownloadInfo
	 */
	public synchronized void deleteDownloadInfo(String strAppKey) {
		if (null == strAppKey) {
			return;
		}
		
		for (int i = 0; i < listDownloadInfo.size(); i++) {
			DownloadInfo dInfo = listDownloadInfo.get(i);
			if ((dInfo != null) && dInfo.strAppKey.equalsIgnoreCase(strAppKey)) {
				listDownloadInfo.remove(i);
			}
		}
	}
	
   
	/**
	 * 获得列表结构的数据
	 */
	public ArrayList<DownloadInfo> getListArrayData() {
		// The constructor always creates an ArrayList, so the cast holds; this returns the live
		// list, not a copy.
		return (ArrayList<DownloadInfo>) listDownloadInfo;
	}
}
