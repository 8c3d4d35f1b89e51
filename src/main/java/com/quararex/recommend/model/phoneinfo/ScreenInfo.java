package com.quararex.recommend.model.phoneinfo;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The screen of the activity given to getInstance: its size in pixels ("480*800") and its density
 * in dpi ("240").
 */
public class ScreenInfo {
	private static ScreenInfo screenInfo = new ScreenInfo();

	private DisplayMetrics metrics = new DisplayMetrics();

	public static ScreenInfo getInstance(Activity activity) {
		activity.getWindowManager().getDefaultDisplay().getMetrics(screenInfo.metrics);
		return screenInfo;
	}

	private ScreenInfo() {
	}

	public String getSizeString() {
		return metrics.widthPixels + "*" + metrics.heightPixels;
	}

	public String getMetricsString() {
		return String.valueOf(metrics.densityDpi);
	}
}
