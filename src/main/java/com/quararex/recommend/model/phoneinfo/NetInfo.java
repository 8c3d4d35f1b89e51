/*
 * Reports the carrier name and a coarse and a detailed label for the active network connection.
 * One shared instance is created eagerly, and every getInstance call re-reads the values from the
 * system services through DataCenter's application context. The getters therefore show the state
 * as of the last getInstance call. If that context is null, the fields keep their earlier values,
 * which are null before the first successful read.
 */
package com.quararex.recommend.model.phoneinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.quararex.recommend.db.DataCenter;

public class NetInfo {
	private static NetInfo networkInfo = new NetInfo();

	public static NetInfo getInstance(){
		// Refreshes on every call, so each getInstance costs fresh system-service queries.
		networkInfo.initValue();
		return networkInfo;
	}
	private NetInfo()
	{
	}
	private void initValue()
	{
		Context ctx = DataCenter.getInstance().getApplicationContext();
		if(ctx != null)
		{
			TelephonyManager mTelephonyMgr=
					(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			// The carrier name is read before the network type, both from the same application
			// context.
			strMobileName = mTelephonyMgr.getNetworkOperatorName();
			initNetwork();
		}		
	}
	
	//获取网路类型
	private void initNetwork()
	{
		Context ctx = DataCenter.getInstance().getApplicationContext();
		if(ctx != null){
			TelephonyManager mTelephonyMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			// No active connection sets both labels to empty strings rather than null.
			if (info == null) {
				strNetworkType = "";
				strNetworkDetail = "";
			}else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				strNetworkType = "WiFi";
				strNetworkDetail = "WiFi";
			}else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				// Mobile subtypes map to a family and a detail: EDGE gives "GPRS"/"EDGE", EVDO_A
				// gives "CDMA2000"/"EVDOA". Subtypes not listed here, such as LTE or HSPA, fall
				// through to "Unknow".
				int nType = mTelephonyMgr.getNetworkType();
				if(nType == TelephonyManager.NETWORK_TYPE_CDMA){
					strNetworkType = "CDMA";
					strNetworkDetail = "CDMA";
				}else if(nType == TelephonyManager.NETWORK_TYPE_1xRTT){
					strNetworkType = "CDMA2000";
					strNetworkDetail = "1xRTT";
				}else if(nType == TelephonyManager.NETWORK_TYPE_EDGE){
					strNetworkType = "GPRS";
					strNetworkDetail = "EDGE";
				}else if(nType == TelephonyManager.NETWORK_TYPE_EVDO_0){
					strNetworkType = "CDMA2000";
					strNetworkDetail = "EVDO0";
				}else if(nType == TelephonyManager.NETWORK_TYPE_EVDO_A){
					strNetworkType = "CDMA2000";
					strNetworkDetail = "EVDOA";
				}else if(nType == TelephonyManager.NETWORK_TYPE_GPRS){
					strNetworkType = "GPRS";
					strNetworkDetail = "GPRS";
				}else if(nType == TelephonyManager.NETWORK_TYPE_UMTS){
					strNetworkType = "WCDMA";
					strNetworkDetail = "UMTS";
				}else {
					strNetworkType = "Unknow";
					strNetworkDetail = "Unknow";
				}
			}
		}
	}
	private String strMobileName; //手机运营商名称
	private String strNetworkType; //网络类型
	private String strNetworkDetail; //网络详细类型
	
	/**
	 * 获取手机运营商名称
	 */
	public String getOperatorName(){
		return strMobileName;
	}
	
	/**
	 * 获取网络类型
	 */
	public String getNetworkType(){
		return strNetworkType;
	}
	/**
	 * 获取详细网络
	 */
	public String getNetworkName(){
		return strNetworkDetail;
	}
}
