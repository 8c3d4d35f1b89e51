package com.quararex.lib.util;

import android.content.Context;

import java.io.File;

public class LibSettings {

	/**
	 * The folder of cached responses, made here when missing; it ends with a separator.
	 */
	public static String getResponsePath(Context ctx) {
		File dir = new File(ctx.getCacheDir(), "response");
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}
}
