/*
 * Fetches the package-name list and stores it in preferences as one string joined by "|", together
 * with a cache time, returning error 106 on any parse failure.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.util.Log;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.task.HttpGetTask;
import com.quararex.recommend.Const;
import com.quararex.recommend.util.PrefUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求应用包名列表
 */
public class GetAppNameListTask extends HttpGetTask {

	public GetAppNameListTask(Context context, ICallBack callBack) {
		super(context, callBack);
		//服务器拉取数据，而不走缓存
		bCached = false;
		nTaskType = 101;
		strUrl = "http://api.recommend.example/api/packagelist";
	}

	/**
	 * 分析返回数据
	 * @param strResp -- 返回的原始数据
	 * @return  -- 分析完毕的数据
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
		JSONArray array = null;
		try {
			array = object.getJSONArray("data");
		} catch (JSONException e) {
			setErr(106, data);
			return data;
		}
		// Three entries give "a|b|c"; a single bad entry fails the whole reply with 106 and
		// nothing is saved.
		StringBuffer sb=new StringBuffer();
		try {
			for(int i=0;i<array.length();i++){
				JSONObject jo = array.getJSONObject(i);
				if (jo != null) {
					String pkg = jo.getString("appPkgName");
					
					if (sb.length() > 0) {
						sb.append("|");
					}	
					sb.append(pkg);
				}
			}
		} catch (JSONException e) {
			setErr(106, data);
			return data;
		}

		// An empty data array still reports success but keeps the previously stored list and cache
		// time.
		if (sb.length() > 0) {
			PrefUtil.setAppNameList(context, sb.toString());
			PrefUtil.setAppNameListCacheTime(context);
		}
		
		setErr(1, data);
		return data;
	}
}
