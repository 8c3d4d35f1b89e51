/*
 * Holds one recommended app's metadata as public mutable fields, plus its install state. Instances
 * sort by install status first and then by sortNo, and clone gives a shallow copy of every field.
 */
package com.quararex.recommend.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.quararex.recommend.AppManager;

public final class AppInfo implements Comparable<AppInfo>, Cloneable {
	public static final int INSTALL_STATUS_UNUPDATE = 0;
	public static final int INSTALL_STATUS_UNINSTALL = 1;
	public static final int INSTALL_STATUS_INSTALLED = 2;
	
	/**
	 * 软件ID
	 */
	public String appId;
	
	/**
	 * 开发者名称
	 */
	public String author; 
	
	/**
	 * 添加时间
	 */
	public String createTime;
	
	/**
	 * 描述
	 */
	public String desc;
	
	/**
	 * App显示名称
	 */
	public String name;
	
	/**
	 * App语言
	 */
	public String language;
	
	/**
	 * App下载数量
	 */
	public int downloadNum;
	
	/**
	 * 下载地址
	 */
	public String downloadUrl;
	public String iconUrl;
	public String screenShotUrl;
	public Bitmap iconBitmap;
	
	/**
	 * App的安装状态
	 */
	public int installStatus;
	
	/**
	 * App的包名
	 */
	public String pkgName;
	
	/**
	 * App的包大小
	 */
	public String pkgSize;
	
	/**
	 * App 的包版本
	 */
	public int pkgVersionCode;
	
	/**
	 * App 的版本名称
	 */
	public String pkgVersionName;
	
	
	/**
	 * 本字段用来判断App是否是新增的
	 */
	public boolean isNew = false;
	
	/**
	 * 本字段用来判断App的显示顺序
	 */
	public int sortNo;
	
	public AppInfo() {
		// New entries count as not installed until setInstallStatus asks AppManager for the real
		// state.
		installStatus = INSTALL_STATUS_UNINSTALL;
		downloadNum = 0;
	}
	
	/**
	 * 设置 APP 的安装状态
	 */
	public void setInstallStatus(Context context) {
		// pkgName and pkgVersionCode must already be set, since both are passed to AppManager to
		// work out the status.
		installStatus = AppManager.getAppInstallStatus(context, pkgName, pkgVersionCode);
	}
	
	@Override
	public int compareTo(AppInfo another) {
		// 根据安装状态来排序，同一状态下的则按sortNo来排序
		if (this.installStatus == another.installStatus) {
			return this.sortNo - another.sortNo;
		} else {
			// With statuses 0, 1 and 2, ascending order puts UNUPDATE apps first, then UNINSTALL,
			// then INSTALLED; e.g. 2 - 0 = 2 puts an installed app after an updatable one.
			return this.installStatus - another.installStatus;
		}
	}
	
	@Override
	public AppInfo clone() {
		AppInfo obj = null;
		try {
			// Object.clone copies field references, so the clone shares iconBitmap and the strings
			// with the source; the class implements Cloneable, so the catch is not reached.
			obj = (AppInfo)super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return obj;
	}
}
