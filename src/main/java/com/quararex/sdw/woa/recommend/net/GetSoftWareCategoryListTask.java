/*
 * Fetches the recommended-app list for one tag from a remote service, parses it into SoftWare
 * objects cached in the shared Constants.listCategorys map under the tag, and notifies a CallBack.
 * doInBackground takes the callback from params[0], sends a GET request with a version code and
 * the tag, and hands the response map to process. process treats errno "0" with no errcode as
 * success. It stores one character of the raw response in Constants.updatetag, refills the cached
 * list, and then calls doCallback. Any other response posts a message to a Handler, which shows a
 * failure toast on the thread where the task was constructed.
 */
package com.quararex.sdw.woa.recommend.net;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.quararex.inote.lenovo.R;
import com.quararex.sdw.woa.recommend.bin.SoftWare;
import com.quararex.sdw.woa.recommend.callback.CallBack;
import com.quararex.sdw.woa.recommend.util.AppUtil;
import com.quararex.sdw.woa.recommend.util.Constants;
import com.quararex.sdw.woa.recommend.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSoftWareCategoryListTask extends HttpAsyncTask {

    private String mTag;

    private Activity context;

    /**
     * The Handler is created with the task, so it is bound to the constructing thread's Looper;
     * message 4 lets the background thread trigger a failure toast there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4:
                    Toast.makeText(context, R.string.rc_getdata_fail, Toast.LENGTH_SHORT).show();
                    break;

            }

            super.handleMessage(msg);
        }
    };

    /**
     * Constructor
     * 
     * @param act
     * @param tag
     */
    public GetSoftWareCategoryListTask(Activity act, String tag) {
        super(act);
        this.context = act;
        this.mTag = tag;

    }

    @Override
    protected Map<String, Object> doInBackground(Object... params) {
    	// objCallBack is inherited from HttpAsyncTask and is used later by doCallback.
    	objCallBack = (CallBack) params[0];
        HttpUtil httpRequest = new HttpUtil(context);
        AppUtil util = new AppUtil(context);
        // The value AppUtil.getSDKVersion returns for this package name is sent as versioncode.
        final int versioncode = util.getSDKVersion(context.getApplicationContext(), "com.quararex.sdw.woa.recommend");
        httpRequest.addParams("versioncode", "" + versioncode);
        httpRequest.addParams("AppID", "" + mTag);
        // The returned map is read for the keys "errno", "errcode" and "content".
        Map<String, String> map = httpRequest.doGetRequest("http://service.example/WirelessOA/api/appmore/applikelist");
        return process(map);
    }

    private Map<String, Object> process(Map<String, String> map) {
        String strErrno = map.get("errno");
        String strErrcode = map.get("errcode");
        String strResponse = map.get("content");
        Map<String, Object> mapData = new HashMap<String, Object>();
        // Success needs errno "0" (any case) and no errcode at all.
        if (strErrno.equalsIgnoreCase("0") && strErrcode == null) {
        	// Only the twelfth character (index 11) of the raw text is kept; a response shorter
        	// than 12 characters throws StringIndexOutOfBoundsException.
        	String updatecode = strResponse.substring(11, 12);
			Constants.updatetag = updatecode;
            mapData.put("name", "MSG_SoftCategoryList_Arrive");
            // "error" starts at 1 and becomes 0 only after the whole list has been parsed.
            mapData.put("error", 1);
            if (!strErrno.equals("0")) {
                mapData.put("errMsg", strResponse);
                mapData.put("errcode", strErrcode);
            } else {
                JSONObject jObject;
                try {
                    jObject = new JSONObject(strResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A JSON parse failure returns with error 1 and no callback, and the cached
                    // list is untouched because clearing happens after parsing.
                    return mapData;
                }
                // The key is the tag's string form; an existing list is cleared in place, so the
                // same list object stays in the map, and a new empty list is inserted if none
                // exists.
                ArrayList<SoftWare> softs = Constants.listCategorys.get(mTag + "");
                if (softs == null)
                    Constants.listCategorys.put(mTag + "", new ArrayList<SoftWare>());
                else {
                    softs.clear();
                }

                try {
                    JSONArray jArray = jObject.getJSONArray("AppDataList");
                    int num = jArray.length();
                    // getString throws on a missing key, which stops the loop, leaves the list
                    // partly filled, and skips the callback.
                    for (int i = 0; i < num; i++) {
                        JSONObject jO = jArray.getJSONObject(i);
                        if (jO != null) {
                            SoftWare soft = new SoftWare();
                            soft.setAppDesc(jO.getString("appDesc"));
                            soft.setAppid(jO.getString("appid"));
                            soft.setAppName(jO.getString("appName"));
                            soft.setAppPicturePath(jO.getString("appPicturePath"));
                            soft.setAppRatingLevel(jO.getString("appRatingLevel"));
                            soft.setAppSize(jO.getString("appSize"));
                            soft.setAppSortNO(jO.getString("appSortNO"));
                            soft.setAppState(jO.getString("appState"));
                            soft.setAppVersion(jO.getString("appVersion"));
                            soft.setAppIconPath(jO.getString("appIconPath"));
                            soft.setAppPkgName(jO.getString("appPkgName"));
                            soft.setAppPkgVersionName(jO.getString("appPkgVersionName"));
                            soft.setAppPkgVersionCode(jO.getString("appPkgVersionCode"));
                            soft.setAppLanguage(jO.getString("appLanguage"));
                            soft.setAppDownPath(jO.getString("appDownPath"));
                            soft.setAppCreateTime(jO.getString("appCreateTime"));
                            soft.setAppscreenshoturl(jO.getString("appscreenshoturl"));
                            soft.setAppDownNum(jO.getString("appDownNum"));
                            soft.setAppType(jO.getString("appType"));
                            soft.setAppauthor(jO.getString("appauthor"));
                            // Looked up again, so this works whether the list was newly inserted
                            // or reused.
                            Constants.listCategorys.get(mTag + "").add(soft);
                        }
                    }
                    // Called while still inside doInBackground; at that moment "error" is still 1
                    // and becomes 0 only after the call returns.
                    doCallback(mapData);
                } catch (Exception e) {
                    e.printStackTrace();
                    return mapData;
                }
                mapData.put("error", 0);
            }
        } else {
            // On failure the handler shows a toast, and the returned map stays empty.
            Message message = new Message();
            message.what = 4;
            handler.sendMessage(message);
        }
        return mapData;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
    }

}
