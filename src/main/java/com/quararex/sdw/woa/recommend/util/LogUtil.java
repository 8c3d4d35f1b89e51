package com.quararex.sdw.woa.recommend.util;

import android.util.Log;

/**
 * Debug logging of the software kit, off until RecommendAPI.openLog(true).
 */
public class LogUtil {

	private static boolean debug = false;

	public static String makeLogTag(Class<?> cls) {
		return "sdw_" + cls.getSimpleName();
	}

	public static void isDebug(boolean isOpen) {
		debug = isOpen;
	}

	public static void d(String tag, String msg) {
		if (debug) {
			Log.d(tag, msg);
		}
	}
}
