/*
 * File checks and a readable size text; the paths are used as given, and no folders are made here.
 */
package com.quararex.lib.util;

import android.content.Context;

import java.io.File;
import java.util.Locale;

public class FileHelper {

	public static boolean isExistFile(String strPath) {
		return strPath != null && new File(strPath).exists();
	}

	public static boolean judgeFileExist(Context context, String strDir, String strFileName) {
		return new File(strDir, strFileName).exists();
	}

	/**
	 * A size for people: "512B", "1.5K", "2.3M", "1.1G".
	 */
	public static String getSizeDesc(long nSize) {
		if (nSize < 1024) {
			return nSize + "B";
		}
		String[] units = { "K", "M", "G" };
		double dSize = nSize / 1024.0;
		int i = 0;
		// Each pass divides by 1024 and moves one unit up, stopping at G: 1536 gives 1.5 and
		// "1.5K", while 2^41 bytes ends as "2048.0G".
		while (dSize >= 1024 && i < units.length - 1) {
			dSize /= 1024;
			i++;
		}
		return String.format(Locale.US, "%.1f%s", dSize, units[i]);
	}
}
