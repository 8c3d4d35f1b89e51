/*
 * Posts a request for the recommended app list. When the reply has a topData or others array, each
 * entry becomes an AppInfo with its install status set, the list is saved through AppManager and
 * the cache time is stamped. Replies that are not JSON or lack both arrays end with error 106 and
 * leave the saved list untouched. Both helpers are static, so other code can parse the same JSON
 * shape without a task.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.util.Log;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.task.HttpPostTask;
import com.quararex.recommend.AppManager;
import com.quararex.recommend.Const;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.util.PrefUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc 请求应用列表
 */

public class GetAppListTask extends HttpPostTask {
	/**
	 * 请求应用列表
	 * @param context -- 上下文
	 * @param callBack -- 异步任务返回值
	 */
	public GetAppListTask(Context context, ICallBack callBack) {
		super(context, callBack);
		//查询服务器的最新数据，而不是查询本地缓存。
		bCached = false;
		nTaskType = 102;
		strUrl = "http://api.recommend.example/api/toplistupdatelist";
	}

	/**
	 * 分析服务器返回的数据
	 * @param strResp -- 服务器返回的原始数据
	 * @return -- 分析完毕的数据Map<String,Object>
	 */
	@Override
	protected Map<String, Object> parseResponse(String strResp) {
		Log.d(Const.Tag, getClass().getName() + ":" + strResp);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("tasktype", nTaskType);
		data.put("errcode", 1);
		JSONObject object = null;
		try {
			object = new JSONObject(strResp);
		} catch (Exception e) {
			setErr(106, data);
			return data;
		}
		// Either array alone is enough; a reply with only others still passes, and getAppInfoList
		// handles the missing topData.
		if (object.optJSONArray("topData") == null && object.optJSONArray("others") == null) {
			setErr(106, data);
			return data;
		}
		AppInfoList listApp = getAppInfoList(object, context);
		
		AppManager.saveAppList(context, listApp);
		PrefUtil.setAppListCacheTime(context);
		setErr(1, data);
		return data;
	}
	
	/**
	 * 分析应用列表返回数据
	 */
	public static AppInfoList getAppInfoList(JSONObject object, Context context) {
		// Parses topData, then others, into one list in that order. Each section has its own try,
		// so a missing array or a bad element stops only that section and keeps the entries it
		// already added; entries that parseJsonForAppInfo rejects are skipped.
		AppInfoList listApp = new AppInfoList();
		try {
			//解析topData数据
			JSONArray topData = object.getJSONArray("topData");
			if(topData != null){
				int nCount = topData.length();
				JSONObject jo = null;
				AppInfo app = null;
				for(int i = 0; i < nCount; i++){
					jo = topData.getJSONObject(i);
					app = parseJsonForAppInfo(jo);
					if(app != null){
						app.setInstallStatus(context);    //设置升级应用还是新应用
						listApp.addAppInfo(app);
					}
				}
			}
		} catch (JSONException e) {
			Log.d(Const.Tag, e.getMessage());
		}
		try {
			//解析others数据
			JSONArray otherData = object.getJSONArray("others");
			if(otherData != null){
				int nCount = otherData.length();
				JSONObject jo = null;
				AppInfo app = null;
				for(int i = 0; i < nCount; i++){
					jo = otherData.getJSONObject(i);
					app = parseJsonForAppInfo(jo);
					if(app != null){
						app.setInstallStatus(context);   //设置升级应用还是新应用
						listApp.addAppInfo(app);
					}
				}
			}
		} catch (JSONException e) {
			Log.d(Const.Tag, e.getMessage());
		}
		return listApp;
	}
	
	/**
	 * 讲服务器返回的数据封装为AppInfo类
	 */
	public static AppInfo parseJsonForAppInfo(JSONObject object) {
		// A missing or wrongly typed required field makes the whole entry null; only
		// appPkgVersionCode falls back to 0.
		if (object == null) {
			return null;
		}
		AppInfo appInfo = null;
		try {
			appInfo = new AppInfo();
			appInfo.pkgName = object.getString("appPkgName");  //包名
			appInfo.appId = object.getString("appid");    //应用ID（官网给应用分配的）
			appInfo.name = object.getString("appName");   //应用名称
			appInfo.desc = object.getString("appDesc");   //应用描述
			appInfo.author = object.getString("appauthor");//应用所有者(作者)
			appInfo.iconUrl = object.getString("appIconPath");//图标地址
			// The cached icon is looked up by the resource host joined with the relative iconUrl.
			appInfo.iconBitmap = DataCenter.getInstance().getDB().getImageInfo("http://res.recommend.example" + appInfo.iconUrl);
			appInfo.screenShotUrl = object.getString("appPicturePath"); //截图
			appInfo.downloadNum = object.getInt("appDownNum");    //下载次数
			appInfo.pkgSize = object.getString("appSize");            //应用大小
			try{
				appInfo.pkgVersionCode = object.getInt("appPkgVersionCode");
			}
			catch(Exception e){
				appInfo.pkgVersionCode = 0;
			}
			appInfo.pkgVersionName = object.getString("appPkgVersionName");//版本名称
			appInfo.downloadUrl = object.getString("appDownPath");   //下载链接
			appInfo.language = object.getString("appLanguage");   //语言
			appInfo.createTime = object.getString("appCreateTime"); //创建时间
			appInfo.sortNo = object.getInt("appSortNO");   //排序号
		} catch (JSONException e) {
			appInfo = null;
			Log.d(Const.Tag, e.getMessage());
		}
		return appInfo;
	}
	
}
