package com.quararex.recommend.task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.task.HttpUploadStreamTask;
import com.quararex.recommend.Const;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.phoneinfo.DeviceInfo;
import com.quararex.recommend.model.phoneinfo.NetInfo;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.ThreeDES;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadAppInfoTask extends HttpUploadStreamTask {

    public UploadAppInfoTask(Context context, ICallBack callback) {
        super(context, callback);
        this.bCached = false;
        nTaskType = 109;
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

        retMap.put("returncode", result);

        if (result == 0) {
            MiscUtil.writeFile(String.valueOf(System.currentTimeMillis()), "tj.rc");
        }
        return retMap;
    }

    public byte[] getAppInfoData() {
        // 统计数据为空,则不发送
        byte[] result = null;
        JSONObject logData = getUpLoadAppInfo(context);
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
        header.accumulate("username",     DataCenter.getInstance().strSdId);
        header.accumulate("sdid",     DataCenter.getInstance().strSdId);
        header.accumulate("channelid",     DataCenter.getInstance().strChannelId);
        return header;
    }

    private JSONObject getUpLoadAppInfo(Context context) {
        JSONObject result = null;

        String appId = DataCenter.getInstance().getAppId();
        if (TextUtils.isEmpty(appId)) {
            return result;
        }

        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfos = packageManager
                .getInstalledPackages(0);
        if (null == packageInfos || packageInfos.size() == 0) {
            return result;
        }

        try {

            // 填充应用列表
            JSONArray appInfo = new JSONArray();
            for (PackageInfo packageInfo : packageInfos) {
                if (packageInfo == null) {
                    continue;
                }
                // 非系统应用
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0
                        || (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) > 0) {
                    continue;
                }
                JSONObject appJson = new JSONObject();
                String keyString = packageInfo.packageName.trim();
                StringBuilder value = new StringBuilder(10);
                String appName = packageInfo.applicationInfo.loadLabel(
                        packageManager).toString();
                appName = appName.trim();
                while (appName.startsWith("\u00A0")) {
                    appName = appName.substring(1, appName.length()).trim();
                }
                while (appName.endsWith("\u00A0")) {
                    appName = appName.substring(0, appName.length() - 1).trim();
                }
                value.append(packageInfo.versionCode).append("|")
                        .append(packageInfo.versionName).append("|")
                        .append(appName);
                appJson.accumulate(keyString, value);

                appInfo.put(appJson);

            }

            // 封装json头
            JSONObject head = getHeader(context);
            result = new JSONObject();
            result.put("header", head);
            result.put("apps", appInfo);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result;

    }

}
