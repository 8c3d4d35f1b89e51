package com.quararex.recommend.task;

import android.content.Context;
import android.graphics.Bitmap;

import com.quararex.lib.util.ImageDownloader;
import com.quararex.recommend.util.Settings;

/**
 * Images of the SDK through ImageDownloader, cached in the SDK's image folder.
 */
public class AsyncImageLoader {

	/**
	 * The bitmap when it is in memory or on the card; else null while it downloads, and the
	 * callback (may be null) gets it later.
	 */
	public static Bitmap loadImage(Context context, String strUrl, ImageDownloader.Callback callback) {
		return ImageDownloader.loadImage(context, strUrl, Settings.getAppImagePath(context), callback);
	}
}
