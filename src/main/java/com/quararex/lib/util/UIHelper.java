package com.quararex.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class UIHelper {

	/**
	 * Shows the image at strUrl through ImageDownloader.loadImage: at once when it is in memory or
	 * in strCacheDir, else when its download ends. The view is tagged with the URL, so a view that
	 * has been given another URL meanwhile keeps its own image.
	 */
	public static void setImageView(Context context, final ImageView imageView, String strUrl, String strCacheDir) {
		imageView.setTag(strUrl);
		Bitmap bitmap = ImageDownloader.loadImage(context, strUrl, strCacheDir, new ImageDownloader.Callback() {
			public void imageLoaded(Bitmap bitmap, String imageUrl) {
				if (bitmap != null && imageUrl.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
