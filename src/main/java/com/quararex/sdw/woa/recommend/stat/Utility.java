package com.quararex.sdw.woa.recommend.stat;

import com.quararex.sdw.woa.recommend.util.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Small text files of the kit, kept in Constants.SD_FILE_PATH.
 */
public class Utility {

	/** The file's text, or null when there is none. */
	public static String readFile(String fileName) {
		try {
			return new String(Files.readAllBytes(new File(Constants.SD_FILE_PATH, fileName).toPath()), "UTF-8");
		} catch (IOException e) {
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
