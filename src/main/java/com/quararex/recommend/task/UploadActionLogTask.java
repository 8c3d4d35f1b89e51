package com.quararex.recommend.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.task.HttpUploadStreamTask;
import com.quararex.lib.util.MiscHelper;
import com.quararex.recommend.Const;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.phoneinfo.DeviceInfo;
import com.quararex.recommend.model.phoneinfo.NetInfo;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.PrefUtil;
import com.quararex.recommend.util.ThreeDES;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActionLogTask extends HttpUploadStreamTask {

    public UploadActionLogTask(Context context, ICallBack callback) {
        super(context, callback);
        this.bCached = false;
        nTaskType = 110;
        strUrl = "http://r.recommend.example/api/ulog";
    }

    @Override
    protected Map<String, Object> parseResponse(String response) {
        Log.d(Const.Tag, this.getClass().getName() + ":" + response);
        Map<String, Object> retMap = new HashMap<String, Object>();
        retMap.put("tasktype", this.nTaskType);

        retMap.put("errcode", 1);

        // 解析JSON包
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(response);
        } catch (Exception e) {
            setErr(106, retMap);
            return retMap;
        }

        int result;
        try {
            result = jsonObject.getInt("returnCode");
        } catch (JSONException e) {
            setErr(106, retMap);
            return retMap;
        }

        // 上载成功，删除本地统计数据
        if (result == 0) {
            SharedPreferences pref = context.getSharedPreferences(
                    "recommend_stat_prefs", Context.MODE_PRIVATE);
            if (pref != null) {
                pref.edit().clear().commit();
            }
            PrefUtil.setActionLogCacheTime(context);
        }
        retMap.put("returncode", result);

        return retMap;

    }

    public byte[] getStatLogData() {
        // 统计数据为空,则不发送
        byte[] result = null;
        JSONObject logData = getStatPrefsToJson(context);
        if (logData == null) {
            return result;
        }
        String logString = "[" + logData.toString() + "]";

        byte[] content = null;
        try {
            content = logString.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return result;
        }
        try {
            byte[] sendData = ThreeDES.encrypt(
                    "REPLACE_WITH_24BYTE_KEY!".getBytes("utf-8"), content);
            try {
                result = MiscUtil.gzip(sendData);
            } catch (Exception e) {

            }
        } catch (UnsupportedEncodingException e) {

        }
        return result;
    }

    private JSONObject getHeader(Context context) throws JSONException {
        JSONObject header = new JSONObject();
        header.accumulate("appid", DataCenter.getInstance().getAppId());
        header.accumulate("ostype", Const.OSTYPE_ANDROID);
        header.accumulate("v", Const.INTERFACE_V);
        header.accumulate("deviceName", android.os.Build.MODEL);
        header.accumulate("osVersion", android.os.Build.VERSION.RELEASE);
        header.accumulate("imei", DeviceInfo.getInstance().getIMEI());
        header.accumulate("imsi", DeviceInfo.getInstance().getIMSI());
        header.accumulate("mn", DeviceInfo.getInstance().getModel());
        header.accumulate("mb", DeviceInfo.getInstance().getBrand());
        header.accumulate("mnt", NetInfo.getInstance().getNetworkType());
        header.accumulate("mnn", NetInfo.getInstance().getNetworkName());
        header.accumulate("ma", NetInfo.getInstance().getOperatorName());
        header.accumulate("mss", DataCenter.getInstance().scnInfo.getSizeString());
        header.accumulate("mr", DataCenter.getInstance().scnInfo.getMetricsString());
        header.accumulate("pn", DataCenter.getInstance().strPhoneNum);
        header.accumulate("sdkVersion", Const.SDK_VERSION);
        header.accumulate("sdkSubVersion", Const.SDK_SUB_VERSION);
        header.accumulate("username",     DataCenter.getInstance().strSdId);
        header.accumulate("sdid",     DataCenter.getInstance().strSdId);
        header.accumulate("channelid",     DataCenter.getInstance().strChannelId);
        return header;
    }

    private JSONObject getStatPrefsToJson(Context context) {
        JSONObject result = null;
        String appId = DataCenter.getInstance().getAppId();
        if (MiscHelper.isEmpty(appId)) {
            return result;
        }

        JSONArray statInfo = new JSONArray();

        SharedPreferences pref = context.getSharedPreferences(
                "recommend_stat_prefs", Context.MODE_PRIVATE);

        if (pref != null) {
            Map<String, ?> statinfofromsp = pref.getAll();
            if ((statinfofromsp != null) && (statinfofromsp.isEmpty() == false)) {
                for (Map.Entry<String, ?> itemMap : statinfofromsp.entrySet()) {
                    JSONObject json = new JSONObject();
                    try {
                        json.accumulate(itemMap.getKey(),
                                itemMap.getValue());
                        statInfo.put(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        // 封装json头
        try {
            JSONObject head = getHeader(context);
            result = new JSONObject();
            result.put("header", head);
            result.put("click", statInfo);

            Log.d(Const.Tag, "Upload Action Log:" + result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return result;

    }

}
