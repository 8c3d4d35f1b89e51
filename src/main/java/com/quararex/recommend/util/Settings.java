package com.quararex.recommend.util;

import android.content.Context;

import com.quararex.recommend.Const;

import java.io.File;

/**
 * Folders of the SDK under its folder on the card (Const.Files). The image folder is made when
 * missing; the download folder is made by HttpUtil.doGetFile.
 */
public class Settings {

	public static String getAppDownloadPath(Context context) {
		return Const.Files.FILE_PATH;
	}

	public static String getAppImagePath(Context context) {
		new File(Const.Files.IMAGE_PATH).mkdirs();
		return Const.Files.IMAGE_PATH;
	}
}
