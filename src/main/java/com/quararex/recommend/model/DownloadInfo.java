package com.quararex.recommend.model;

import android.graphics.Bitmap;

/**
 * One download record, in memory (DownloadInfoList) and in the database. nCookie is the task's
 * cookie and the id of its notification. nStatus: 0 downloading, 1 paused, 2 finished, 3 failed.
 */
public class DownloadInfo {
	public int nCookie;
	public String strAppKey;
	public String strFileTitle;
	public String strFileName;
	public String strFileUrl;
	public String strLocalPath;
	public long nFileSize;
	public long nFileDownloadedSize;
	public long nDownloadTime;
	public int nStatus;
	public Bitmap bitmap;
}
