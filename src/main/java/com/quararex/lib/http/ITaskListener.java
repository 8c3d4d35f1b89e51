/*
 * Callbacks that report a download's total size, its start, its progress and its end, whether it
 * finished, failed, or found the file already downloaded.
 */
package com.quararex.lib.http;

public interface ITaskListener {
	public void OnGetSize(long nTotalSize);//获取下载文件的长度
	public void OnBeginTask(final String strUrl,long nFinishedSize,final String strSavePath);//开始任务,nFinishedSize指的是已经下载的长度
	public void OnNotifyProcess(long nFinishedSize);//通知下载百分比
	public void OnFinishedTask(final String strDownloadPath);//下载完成,应用程序可以自己修改将strDownloadPath指向的文件拷贝到其他目录
	public void OnFailed(int nErrorCode);//下载失败,nErrorCode指的是错误
	public void OnAlreadyDownload(final String strDownloadPath);//文件已经下载
}
