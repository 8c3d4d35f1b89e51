package com.quararex.lib.proxy;

import com.quararex.lib.util.MD5Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A file at a URL, kept in strLocalDir under the same name ImageDownloader gives it (the URL's MD5
 * plus ".png"), so both share one cache.
 */
public class FileProxy {
	private String strUrl;
	private String strLocalDir;

	public FileProxy(String strUrl, String strLocalDir) {
		this.strUrl = strUrl;
		this.strLocalDir = strLocalDir;
	}

	/**
	 * Where the file is or will be cached; it need not exist yet.
	 */
	public File getCachedFile() {
		return new File(strLocalDir, MD5Helper.getStringMD5(strUrl) + ".png");
	}

	/**
	 * Reads the cached file, downloading it first when it is not there. Null when the download
	 * fails.
	 */
	public InputStream getInputStream() {
		File file = getCachedFile();
		try {
			if (!file.exists()) {
				File tmp = new File(file.getPath() + ".tmp");
				HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
				conn.setConnectTimeout(30 * 1000);
				conn.setReadTimeout(30 * 1000);
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
					in.transferTo(out);
				} finally {
					conn.disconnect();
				}
				if (!tmp.renameTo(file)) {
					tmp.delete();
					return null;
				}
			}
			return new FileInputStream(file);
		} catch (IOException e) {
			return null;
		}
	}
}
