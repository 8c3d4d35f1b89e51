package com.quararex.sdw.woa.recommend.stat;

import com.quararex.sdw.woa.recommend.util.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Small text files of the kit, kept in Constants.SD_FILE_PATH.
 */
public class Utility {

	/** The file's text, or null when there is none. */
	public static String readFile(String fileName) {
		File file = new File(Constants.SD_FILE_PATH, fileName);
		if (!file.exists()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int n = 0;
			int r;
			while (n < data.length && (r = in.read(data, n, data.length - n)) > 0) {
				n += r;
			}
			in.close();
			return new String(data, 0, n, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Replaces the file's text; false when it cannot be written. */
	public static boolean writeFile(String content, String fileName) {
		File path = new File(Constants.SD_FILE_PATH);
		if (!path.exists() && !path.mkdirs()) {
			return false;
		}
		try {
			FileOutputStream out = new FileOutputStream(new File(path, fileName));
			out.write(content.getBytes("UTF-8"));
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
