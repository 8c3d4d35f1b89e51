package com.quararex.recommend.util;

import android.content.Context;

import com.quararex.recommend.Const;

import java.io.File;

/**
 * Folders of the SDK under its folder on the card (Const.Files), made when missing.
 */
public class Settings {

	public static String getAppDownloadPath(Context context) {
		return made(Const.Files.FILE_PATH);
	}

	public static String getAppImagePath(Context context) {
		return made(Const.Files.IMAGE_PATH);
	}

	private static String made(String strPath) {
		new File(strPath).mkdirs();
		return strPath;
	}
}
