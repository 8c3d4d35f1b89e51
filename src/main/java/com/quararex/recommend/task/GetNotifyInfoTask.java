/*
 * Queries the server for a notice. When the reply has a non-empty msg and an http or https url, it
 * posts a status-bar notification that opens that url. The cache time is stamped before parsing,
 * so a failed reply still counts as a check. The server timestamp is saved to preferences and to a
 * file. A non-zero resultCode or any exception leads to error 106.
 */
package com.quararex.recommend.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.task.HttpGetTask;
import com.quararex.lib.util.MiscHelper;
import com.quararex.recommend.Const;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.PrefUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetNotifyInfoTask extends HttpGetTask {

	public GetNotifyInfoTask(Context context, ICallBack callBack) {
		super(context, callBack);
		bCached = false;
		nTaskType = 108;
		strUrl = "http://api.recommend.example/api/queryNotify";
	}

	@Override
	protected Map<String, Object> parseResponse(String strResp) {
		Log.d(Const.Tag, getClass().getName() + ":" + strResp);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("tasktype", nTaskType);
		data.put("errcode", 1);
		PrefUtil.setNotifyCacheTime(context);
		try{
			JSONObject json = new JSONObject(strResp);
			int resultCode = json.getInt("resultCode");
			if(resultCode != 0){
				setErr(106, data);
				return data;
			}
			String currentTimestamp = json.getString("timestamp");
			PrefUtil.setNotifyCacheTimestamp(context, currentTimestamp);
			// The timestamp is stored before msg and url are read, so it is kept even when those
			// fields are missing and the reply ends with 106.
			MiscUtil.writeFile(currentTimestamp, "nt.rc");
			
			String msg = json.getString("msg");
			String url = json.getString("url");
			
			String scheme = Uri.parse(url).getScheme();
			// An empty msg or another scheme posts nothing but still returns success.
			if(!MiscHelper.isEmpty(msg) && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))){
				 Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		         PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		         
		         String title = context.getString(MiscUtil.getStringResIDByName(context, "rc_sys_notify")); 
		         Notification notifi = new Notification(MiscUtil.getDrawableResIDByName(context, "sdw_recommend_notify_icon"), 
		                 title, System.currentTimeMillis());      
		    
		         //setup notification lights
		         notifi.defaults |= Notification.DEFAULT_LIGHTS;
		         notifi.flags = Notification.FLAG_AUTO_CANCEL;
		         // Every notice is posted with id 0, so a new one replaces the previous one.
		         notifi.setLatestEventInfo(context, title, msg, 
		                 pendingIntent);
		         ((NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE))
						.notify(0, notifi);
			}
		}
		catch (Exception e) {
			setErr(106, data);
			return data;
		}
		
		setErr(1, data);
		return data;
	}
}
