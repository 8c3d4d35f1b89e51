package com.quararex.sdw.woa.recommend.stat;

import android.content.Context;
import android.content.SharedPreferences;

import com.quararex.sdw.woa.recommend.util.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Counts events per hour in the preferences file "recommend_stat_prefs", under keys
 * "yyyy-MM-dd-HH|event".
 */
public final class StatAgent {

	/** Held while a counter is read and written, here and by DataUpload. */
	static final Object SYNC_OBJ = new Object();

	public static void onEvent(Context context, String tag) {
		String key = new SimpleDateFormat("yyyy-MM-dd-HH").format(new Date()) + '|' + tag;
		synchronized (SYNC_OBJ) {
			SharedPreferences prefs = context.getSharedPreferences(Constants.RECOMMEND_STAT_PREF_NAME,
					Context.MODE_PRIVATE);
			prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).commit();
		}
	}
}
