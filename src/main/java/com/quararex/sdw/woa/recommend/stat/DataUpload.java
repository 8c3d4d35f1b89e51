/*
 * Builds JSON requests for two uploads, the hourly event counts and the installed non-system apps,
 * and posts each one through HttpUtil. Each request carries the stored ids and the send time. An
 * upload succeeds only on an HTTP 200 whose body holds returnCode 0. Any exception or any other
 * answer gives false, and on a failed upload the counters stay as they were. The counters are read
 * and later reduced under StatAgent.SYNC_OBJ, while the network call runs outside the lock, so
 * StatAgent.onEvent keeps counting during an upload.
 */
package com.quararex.sdw.woa.recommend.stat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.quararex.sdw.woa.recommend.util.Constants;
import com.quararex.sdw.woa.recommend.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the kit's statistics to UPLOAD_LOG_URL as JSON, with the ids RecommendAPI.init stored.
 * The server answers {"returnCode":0} when it took the data.
 */
public class DataUpload {

	/**
	 * Sends the hour counters StatAgent keeps; on success the counts sent are taken off them.
	 */
	public static boolean onUploadStatInfo(Context context) {
		SharedPreferences stat = context.getSharedPreferences(Constants.RECOMMEND_STAT_PREF_NAME,
				Context.MODE_PRIVATE);
		Map<String, Integer> sent = new HashMap<String, Integer>();
		try {
			JSONObject events = new JSONObject();
			// Reading under the lock keeps a concurrent onEvent commit from landing halfway
			// through the snapshot.
			synchronized (StatAgent.SYNC_OBJ) {
				for (Map.Entry<String, ?> e : stat.getAll().entrySet()) {
					// Only keys with a '|' after at least one character and an int value count as
					// hour counters.
					if (e.getKey().indexOf('|') > 0 && e.getValue() instanceof Integer) {
						sent.put(e.getKey(), (Integer) e.getValue());
						events.put(e.getKey(), e.getValue());
					}
				}
			}
			// When there are no counters, an empty events object is still sent.
			if (!upload(context, newRequest(context, null, "stat").put("events", events))) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		synchronized (StatAgent.SYNC_OBJ) {
			SharedPreferences.Editor editor = stat.edit();
			for (Map.Entry<String, Integer> e : sent.entrySet()) {
				// Subtracting what was sent instead of clearing keeps events counted during the
				// upload: if 5 were sent and the counter now reads 7, then 2 remain.
				int left = stat.getInt(e.getKey(), 0) - e.getValue();
				if (left > 0) {
					editor.putInt(e.getKey(), left);
				} else {
					// A counter that was fully sent is removed, so hours that are done do not pile
					// up in the file.
					editor.remove(e.getKey());
				}
			}
			editor.commit();
		}
		return true;
	}

	/**
	 * Sends the installed apps that are not part of the system. pref holds the ids; null means the
	 * kit's "recommend_pref".
	 */
	public static boolean onUploadAppInfo(Context context, SharedPreferences pref) {
		try {
			JSONArray apps = new JSONArray();
			for (PackageInfo pak : context.getPackageManager().getInstalledPackages(0)) {
				// Updated system apps still have FLAG_SYSTEM set, so they are left out as well.
				if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					apps.put(new JSONObject().put("pkgName", pak.packageName)
							.put("versionCode", pak.versionCode).put("versionName", pak.versionName));
				}
			}
			return upload(context, newRequest(context, pref, "appinfo").put("apps", apps));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static JSONObject newRequest(Context context, SharedPreferences pref, String type) throws Exception {
		// onUploadStatInfo always passes null, so its ids come from the kit's own preferences.
		if (pref == null) {
			pref = context.getSharedPreferences(Constants.RECOMMEND_PREF_NAME, Context.MODE_PRIVATE);
		}
		// An id that was never stored goes out as an empty string; time is the device clock in
		// milliseconds.
		return new JSONObject().put("type", type)
				.put("appid", pref.getString(Constants.KEY_RECOMMEND_SELF_APPID, ""))
				.put("sdid", pref.getString(Constants.KEY_RECOMMEND_SELF_SDID, ""))
				.put("phonenumber", pref.getString(Constants.KEY_RECOMMEND_SELF_PHONENUMBER, ""))
				.put("time", System.currentTimeMillis());
	}

	private static boolean upload(Context context, JSONObject request) throws Exception {
		Map<String, String> map = new HttpUtil(context).doPostRequest(Constants.UPLOAD_LOG_URL, request.toString());
		// A non-200 answer has no content, but the errno check stops before it is parsed; a body
		// that cannot be read throws, and the callers turn that into false.
		return "0".equals(map.get("errno")) && new JSONObject(map.get("content")).optInt("returnCode", -1) == 0;
	}
}
