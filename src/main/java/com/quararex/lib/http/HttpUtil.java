package com.quararex.lib.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP requests on HttpURLConnection. Every request method returns a map with "errcode" (1 on
 * success, else one of the codes getErrorDesc knows), "content" for text requests and "path" for
 * doGetFile. Params added with addParams go into the query string, or the body of doPostRequest.
 * Only doGetFile drives the listener: OnGetSize, OnBeginTask, OnNotifyProcess, then one of
 * OnFinishedTask, OnFailed or OnAlreadyDownload.
 */
public class HttpUtil {
	private static final int TIMEOUT = 30 * 1000;

	private Context context = null;
	private ITaskListener listener = null;
	private Map<String, String> mapParams = new LinkedHashMap<String, String>();
	private volatile boolean bExit = false;

	public HttpUtil(Context context) {
		this.context = context;
	}

	public void setListener(ITaskListener listener) {
		this.listener = listener;
	}

	/**
	 * Stops a running transfer at its next read; the request then returns errcode 2.
	 */
	public void setExit() {
		bExit = true;
	}

	public void addParams(String strKey, String strValue) {
		mapParams.put(strKey, strValue);
	}

	private String getParamsString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : mapParams.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			String strValue = entry.getValue() == null ? "" : entry.getValue();
			sb.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(strValue, StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	/**
	 * The URL with the params as its query string.
	 */
	public String getRequestUrl(String strUrl) {
		String strParams = getParamsString();
		if (strParams.length() == 0) {
			return strUrl;
		}
		return strUrl + (strUrl.indexOf('?') == -1 ? "?" : "&") + strParams;
	}

	public Map<String, Object> doGetRequest(String strUrl) {
		return request("GET", getRequestUrl(strUrl), null, null);
	}

	public Map<String, Object> doPostRequest(String strUrl) {
		return request("POST", strUrl, "application/x-www-form-urlencoded",
				getParamsString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Posts the params' values alone, with no names, as the body.
	 */
	public Map<String, Object> doPostRequestWithSingleParams(String strUrl) {
		StringBuilder sb = new StringBuilder();
		for (String strValue : mapParams.values()) {
			if (strValue != null) {
				sb.append(strValue);
			}
		}
		return request("POST", strUrl, "text/plain; charset=utf-8",
				sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Posts the file's bytes; a missing or unreadable file gives errcode 107.
	 */
	public Map<String, Object> doFilePostRequest(String strUrl, String strFilePath) {
		byte[] data;
		try {
			data = Files.readAllBytes(new File(strFilePath).toPath());
		} catch (Exception e) {
			return result(107);
		}
		return doStreamPostRequest(strUrl, data);
	}

	public Map<String, Object> doStreamPostRequest(String strUrl, byte[] data) {
		return request("POST", getRequestUrl(strUrl), "application/octet-stream", data);
	}

	private Map<String, Object> request(String strMethod, String strUrl, String strType, byte[] body) {
		if (!isNetworkAvailable()) {
			return result(103);
		}
		HttpURLConnection conn = null;
		try {
			conn = open(strUrl);
			conn.setRequestMethod(strMethod);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", strType);
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			int nCode = conn.getResponseCode();
			if (nCode / 100 != 2) {
				return result(getStatusError(nCode));
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int nRead;
			while ((nRead = is.read(buf)) != -1) {
				if (bExit) {
					is.close();
					return result(2);
				}
				bos.write(buf, 0, nRead);
			}
			is.close();
			Map<String, Object> mapData = result(1);
			mapData.put("content", new String(bos.toByteArray(), StandardCharsets.UTF_8));
			return mapData;
		} catch (IOException e) {
			return result(105);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Saves strUrl as strFileName in strSavePath. With bContinue a file already there is resumed
	 * with a Range request, and one the server has no more bytes for is reported as already
	 * downloaded (errcode 110); without it the file is downloaded again from the start.
	 */
	public Map<String, Object> doGetFile(Context ctx, String strUrl, String strSavePath,
			String strFileName, Boolean bContinue) {
		if (!isNetworkAvailable()) {
			return fail(103);
		}
		File dir = new File(strSavePath);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return fail(109);
		}
		File file = new File(dir, strFileName);
		String strPath = file.getAbsolutePath();
		long nFinished = 0;
		if (file.exists()) {
			if (bContinue != null && bContinue) {
				nFinished = file.length();
			} else {
				file.delete();
			}
		}

		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			conn = open(getRequestUrl(strUrl));
			if (nFinished > 0) {
				conn.setRequestProperty("Range", "bytes=" + nFinished + "-");
			}
			int nCode = conn.getResponseCode();
			long nLength = conn.getContentLengthLong();
			if (nFinished > 0 && (nCode == 416 || (nCode == 200 && nLength == nFinished))) {
				listener.OnAlreadyDownload(strPath);
				Map<String, Object> mapData = result(110);
				mapData.put("path", strPath);
				return mapData;
			}
			if (nCode != 200 && nCode != 206) {
				return fail(getStatusError(nCode));
			}
			if (nCode == 200) {
				// The server sent the whole file, so it is written again from the start.
				nFinished = 0;
			}
			if (nLength <= 0) {
				// The progress callbacks divide by the total size, so it must be known.
				return fail(202);
			}
			long nTotal = nFinished + nLength;
			if (dir.getUsableSpace() < nLength) {
				return fail(104);
			}

			listener.OnGetSize(nTotal);
			listener.OnBeginTask(strUrl, nFinished, strPath);
			is = conn.getInputStream();
			os = new FileOutputStream(file, nFinished > 0);
			byte[] buf = new byte[8192];
			int nRead;
			while ((nRead = is.read(buf)) != -1) {
				if (bExit) {
					return result(2);
				}
				try {
					os.write(buf, 0, nRead);
				} catch (IOException e) {
					return fail(109);
				}
				nFinished += nRead;
				listener.OnNotifyProcess(nFinished);
			}
			os.close();
			if (nFinished != nTotal) {
				return fail(105);
			}
			listener.OnFinishedTask(strPath);
			Map<String, Object> mapData = result(1);
			mapData.put("path", strPath);
			return mapData;
		} catch (IOException e) {
			return fail(105);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String getErrorDesc(int nErrCode) {
		switch (nErrCode) {
		case 1:
			return "成功";
		case 2:
			return "任务已取消";
		case 102:
			return "参数错误";
		case 103:
			return "网络不可用";
		case 104:
			return "存储空间不足";
		case 105:
			return "网络连接失败";
		case 106:
			return "数据解析失败";
		case 107:
			return "文件不存在";
		case 109:
			return "写入文件失败";
		case 110:
			return "文件已经下载";
		case 200:
			return "未知错误";
		case 201:
			return "文件路径为空";
		case 202:
			return "服务器错误";
		default:
			return null;
		}
	}

	private static int getStatusError(int nCode) {
		return nCode == 404 ? 107 : 202;
	}

	private static Map<String, Object> result(int nErrCode) {
		Map<String, Object> mapData = new HashMap<String, Object>();
		mapData.put("errcode", nErrCode);
		return mapData;
	}

	private Map<String, Object> fail(int nErrCode) {
		listener.OnFailed(nErrCode);
		return result(nErrCode);
	}

	private static HttpURLConnection open(String strUrl) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}
}
