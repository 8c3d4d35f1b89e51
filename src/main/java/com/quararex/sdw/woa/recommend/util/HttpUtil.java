package com.quararex.sdw.woa.recommend.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP requests of the software kit. The result map holds "errno" ("0" when the server answered
 * 200, the HTTP status otherwise, "-1" when no answer came), "errcode" (null when all went well,
 * else the reason) and "content" (the body).
 */
public class HttpUtil {

	private Map<String, String> mParams = new LinkedHashMap<String, String>();

	public HttpUtil(Context context) {
	}

	public void addParams(String key, String value) {
		mParams.put(key, value);
	}

	/** The parameters go into the query string. */
	public Map<String, String> doGetRequest(String url) {
		return request(withQuery(url), null);
	}

	/** The body is sent as it is, the parameters go into the query string. */
	public Map<String, String> doPostRequest(String url, String body) {
		return request(withQuery(url), body);
	}

	private String withQuery(String url) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : mParams.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (sb.length() == 0) {
			return url;
		}
		return url + (url.indexOf('?') < 0 ? "?" : "&") + sb;
	}

	private Map<String, String> request(String url, String body) {
		Map<String, String> result = new HashMap<String, String>();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(Constants.NETTIMEOUT);
			conn.setReadTimeout(Constants.NETTIMEOUT);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					bos.write(buf, 0, n);
				}
				in.close();
				result.put("errno", "0");
				result.put("content", bos.toString("UTF-8"));
			} else {
				result.put("errno", "" + code);
				result.put("errcode", "HTTP " + code);
			}
		} catch (Exception e) {
			result.put("errno", "-1");
			result.put("errcode", e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}
}
