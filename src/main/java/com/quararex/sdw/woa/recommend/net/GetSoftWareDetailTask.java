package com.quararex.sdw.woa.recommend.net;

import android.app.Activity;

import com.quararex.sdw.woa.recommend.callback.CallBack;
import com.quararex.sdw.woa.recommend.net2.ProtocalProxy;
import com.quararex.sdw.woa.recommend.util.Constants;
import com.quararex.sdw.woa.recommend.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fetches one software's details. The callback gets, on the UI thread, a map whose "softDetail" is
 * the SoftWare, or null when the details could not be had.
 */
public class GetSoftWareDetailTask extends HttpAsyncTask {

	private String mAppid;

	public GetSoftWareDetailTask(Activity act, String appid) {
		super(act);
		mAppid = appid;
	}

	@Override
	protected Map<String, Object> doInBackground(Object... params) {
		objCallBack = (CallBack) params[0];
		HttpUtil httpRequest = new HttpUtil(mActivity);
		httpRequest.addParams("appid", mAppid);
		Map<String, String> map = httpRequest.doGetRequest(Constants.SOFTDETAIL_SERVER_URL);
		Map<String, Object> mapData = new HashMap<String, Object>();
		if ("0".equals(map.get("errno"))) {
			try {
				mapData.put("softDetail", ProtocalProxy.parseSoftWare(new JSONObject(map.get("content"))));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mapData;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onPostExecute(Object result) {
		doCallback((Map<String, Object>) result);
	}
}
