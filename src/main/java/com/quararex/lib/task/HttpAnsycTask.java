/*
 * A base for HTTP tasks that holds the URL, an HttpUtil that reports back to this task, and the
 * cache settings. doTask copies the Bundle arguments into the request and calls doHttpRequest,
 * which subclasses override. The id comes from the URL, so TaskManager treats two tasks for the
 * same URL as duplicates.
 */
package com.quararex.lib.task;

import android.content.Context;
import android.os.Bundle;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.http.ITaskListener;

import java.util.Map;

public class HttpAnsycTask extends BaseAsyncTask implements ITaskListener
{
	protected String strUrl = "";
	protected HttpUtil httpRequest = null;	
	protected boolean bCached = false;
	/**
	 * Cache lifetime in seconds: 1 * 24 * 60 * 60 = 86,400, or one day.
	 */
	protected int nCacheTime = 1*24*60*60;	
	protected boolean bForceRefresh = false;
	
	public HttpAnsycTask(Context context,ICallBack callback) 
	{
		super(context,callback);
		httpRequest = new HttpUtil(context);
		httpRequest.setListener(this);	
		
		// The URL is still empty here; getId recomputes the id from the current URL.
		nId = strUrl.hashCode();
	}
	
	public void cancelTask()
	{
		super.cancelTask();
		httpRequest.setExit();
	}
	
	public long getId() 
	{
		// Equal URLs give equal ids, which is what TaskManager's duplicate check compares.
		nId = Math.abs(strUrl.hashCode());		
		return nId;
	}
	
	public String getUrl()
	{
		return strUrl;
	}
	
	public void setUrl(String strUrl)
	{
		this.strUrl = strUrl;
	}

	public void setCached(boolean bCached)
	{
		this.bCached = bCached;
	}
	
	public void setCachedTime(int nCachedTime)
	{
		this.nCacheTime = nCachedTime;
	}
	
	public void setRefresh(boolean bForceRefresh)
	{
		this.bForceRefresh = bForceRefresh;
	}
	
	protected Map<String, Object> doHttpRequest() 
	{
		return null;
	}
	
   	@Override
	protected Map<String, Object> doTask(Object[] params) 
	{	
   		// checkParams has already required this argument to be a Bundle or null.
   		mParams = (Bundle) params[0]; //需要异常处理     	
		if (mParams == null)
		{
			mParams = new Bundle();
		}
		for (String key : mParams.keySet())
		{			
			httpRequest.addParams(key, mParams.getString(key));
		}	
		
		return doHttpRequest();
	}    

	public void OnGetSize(long nTotalSize) 
	{
		
	}

	public void OnBeginTask(String strUrl, long nFinishedSize, String strSavePath) 
	{
		
	}

	public void OnNotifyProcess(long nFinishedSize) 
	{
		// Progress is forwarded to the AsyncTask progress channel; the other callbacks do nothing
		// here.
		publishProgress(nFinishedSize);
	}

	public void OnFinishedTask(String strDownloadPath) 
	{
		
	}

	public void OnAlreadyDownload(String strDownloadPath) 
	{
	
	}

	public void OnFailed(int nErrorCode) 
	{
		
	}
}
