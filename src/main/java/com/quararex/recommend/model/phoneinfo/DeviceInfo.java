package com.quararex.recommend.model.phoneinfo;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.quararex.recommend.db.DataCenter;

/**
 * One shared instance, like NetInfo. Every getInstance call re-reads IMEI and IMSI from the
 * application context DataCenter holds; an id the phone does not give is null.
 */
public class DeviceInfo {
	private static DeviceInfo deviceInfo = new DeviceInfo();

	private String strIMEI;
	private String strIMSI;

	public static DeviceInfo getInstance() {
		deviceInfo.initValue();
		return deviceInfo;
	}

	private DeviceInfo() {
	}

	private void initValue() {
		Context ctx = DataCenter.getInstance().getApplicationContext();
		if (ctx != null) {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			strIMEI = tm.getDeviceId();
			strIMSI = tm.getSubscriberId();
		}
	}

	public String getIMEI() {
		return strIMEI;
	}

	public String getIMSI() {
		return strIMSI;
	}

	public String getModel() {
		return Build.MODEL;
	}

	public String getBrand() {
		return Build.BRAND;
	}
}
