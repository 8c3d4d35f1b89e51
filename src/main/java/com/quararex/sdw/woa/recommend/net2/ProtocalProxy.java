package com.quararex.sdw.woa.recommend.net2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.quararex.inote.lenovo.activity.PublicSoftWareListActivity;
import com.quararex.sdw.woa.recommend.bin.SoftWare;
import com.quararex.sdw.woa.recommend.util.AppUtil;
import com.quararex.sdw.woa.recommend.util.Constants;
import com.quararex.sdw.woa.recommend.util.HttpUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The kit's requests to the recommend server. Each returns 0 on success, else the error number of
 * the request (-1 for an answer that cannot be read). They block, so they run off the UI thread.
 */
public class ProtocalProxy {

	/**
	 * Stores the server's list of recommended package names, '|' separated, under
	 * KEY_RECOMMEND_APPPKG_NAMES.
	 */
	public static int getPkgNamesReq(Context context) {
		Map<String, String> map = new HttpUtil(context).doGetRequest(Constants.APPPKGNAMES_URL);
		int errno = Integer.parseInt(map.get("errno"));
		if (errno == 0) {
			context.getSharedPreferences(Constants.RECOMMEND_PREF_NAME, Context.MODE_PRIVATE).edit()
					.putString(Constants.KEY_RECOMMEND_APPPKG_NAMES, map.get("content").trim()).commit();
		}
		return errno;
	}

	/**
	 * Fetches the software list of the stored app id into Constants.listCategorys, without the ids
	 * in Constants.blacklist_appids. The request names the recommended packages that are installed.
	 * From the sync (fromSync), an open list screen gets the new list on the UI thread.
	 */
	public static int getAppListReq(Context context, boolean fromSync) {
		Constants.loadProperties(context);
		SharedPreferences pref = context.getSharedPreferences(Constants.RECOMMEND_PREF_NAME, Context.MODE_PRIVATE);
		String tag = pref.getString(Constants.KEY_RECOMMEND_SELF_APPID, "");
		HttpUtil httpRequest = new HttpUtil(context);
		httpRequest.addParams("AppID", tag);
		httpRequest.addParams("paknames", AppUtil.getRecommendAppPkgNames(context, pref));
		Map<String, String> map = httpRequest.doGetRequest(Constants.LIKESANDVERSIONS_URL);
		int errno = Integer.parseInt(map.get("errno"));
		if (errno != 0) {
			return errno;
		}
		final ArrayList<SoftWare> softs = new ArrayList<SoftWare>();
		String blacklist = Constants.SEPARATOR_DOUHAO + Constants.blacklist_appids.replace(" ", "")
				+ Constants.SEPARATOR_DOUHAO;
		try {
			JSONArray jArray = new JSONObject(map.get("content")).getJSONArray("AppDataList");
			for (int i = 0; i < jArray.length(); i++) {
				SoftWare soft = parseSoftWare(jArray.getJSONObject(i));
				if (!blacklist.contains(Constants.SEPARATOR_DOUHAO + soft.getAppid() + Constants.SEPARATOR_DOUHAO)) {
					softs.add(soft);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		Constants.listCategorys.put(tag, softs);
		if (fromSync) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					if (PublicSoftWareListActivity.instance != null) {
						PublicSoftWareListActivity.instance.refreshListData(softs);
					}
				}
			});
		}
		return 0;
	}

	/** One entry of an AppDataList, or a detail answer; missing keys stay empty. */
	public static SoftWare parseSoftWare(JSONObject jO) {
		SoftWare soft = new SoftWare();
		soft.setAppDesc(jO.optString("appDesc"));
		soft.setAppid(jO.optString("appid"));
		soft.setAppName(jO.optString("appName"));
		soft.setAppPicturePath(jO.optString("appPicturePath"));
		soft.setAppRatingLevel(jO.optString("appRatingLevel"));
		soft.setAppSize(jO.optString("appSize"));
		soft.setAppSortNO(jO.optString("appSortNO"));
		soft.setAppState(jO.optString("appState"));
		soft.setAppVersion(jO.optString("appVersion"));
		soft.setAppIconPath(jO.optString("appIconPath"));
		soft.setAppPkgName(jO.optString("appPkgName"));
		soft.setAppPkgVersionName(jO.optString("appPkgVersionName"));
		soft.setAppPkgVersionCode(jO.optString("appPkgVersionCode"));
		soft.setAppLanguage(jO.optString("appLanguage"));
		soft.setAppDownPath(jO.optString("appDownPath"));
		soft.setAppCreateTime(jO.optString("appCreateTime"));
		soft.setAppscreenshoturl(jO.optString("appscreenshoturl"));
		soft.setAppDownNum(jO.optString("appDownNum"));
		soft.setAppType(jO.optString("appType"));
		soft.setAppauthor(jO.optString("appauthor"));
		soft.setAppImgType(jO.optInt("appImgType"));
		return soft;
	}
}
