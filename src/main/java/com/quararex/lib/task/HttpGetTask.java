/*
 * Runs a GET with an optional file cache. When caching is on and no refresh is forced, it reads
 * the cached "time:content" entry for the full request URL and returns the content if it is
 * younger than nCacheTime seconds. Otherwise it fetches from the network and, with caching on,
 * stores the response with the current time in front. process passes the content of a successful
 * result to parseResponse.
 */
package com.quararex.lib.task;

import android.content.Context;
import android.util.Log;

import com.quararex.lib.http.FileCache;
import com.quararex.lib.http.ICallBack;

import java.util.HashMap;
import java.util.Map;

public class HttpGetTask extends HttpAnsycTask
{
	public HttpGetTask(Context context,ICallBack callback) 
	{
		super(context,callback);
	}
	
	@Override
	protected Map<String, Object> doHttpRequest() 
	{
		if (bCached && !bForceRefresh)
		{
			// The cache key is the URL returned by getRequestUrl, not the bare strUrl.
			String url = httpRequest.getRequestUrl(strUrl);
			String strResponse = FileCache.getFromCache(context, url);
			if (strResponse != null && !strResponse.equals(""))
			{			
				// cached entries are stored as "<timestamp>:<content>"
				int nIndex = strResponse.indexOf(':');
				if (nIndex != -1)
				{
					String strCachedTime = strResponse.substring(0, nIndex);
					long lCacheTime = Long.parseLong(strCachedTime);
					strResponse = strResponse.substring(nIndex+1);
					// The 1000L keeps the arithmetic in long; for example, 86,400 seconds allows
					// entries up to 86,400,000 ms old.
					if (System.currentTimeMillis() - lCacheTime <= nCacheTime*1000L)
					{
						Map<String,Object> mapData = new HashMap<String,Object>();
						mapData.put("errcode",1);
						mapData.put("content", strResponse);
						Log.d("TYLib","load response from cache success:");
						Log.d("TYLib",strResponse);
						return mapData;
					}
				}
			}
		}
		
		// A missing, empty or stale entry, or one with no ':', falls through to the network
		// request.
		Map<String,Object> mapData = httpRequest.doGetRequest(strUrl);
		
		if (bCached && mapData != null)
		{
			String strResponse = (String)mapData.get("content");
			if (strResponse != null && !strResponse.equals(""))
			{
				String strCurrentTime = String.valueOf(System.currentTimeMillis());
				String url = httpRequest.getRequestUrl(strUrl);		
				// If saving fails, only the log line is skipped; the fetched response is still
				// returned.
				boolean bSuccess = FileCache.saveToCache(context, url, strCurrentTime +":"+strResponse);
				if (bSuccess)
				{
					Log.d("TYLib","save response into cache success:");
					Log.d("TYLib",strResponse);
				}
			}
		}
		return mapData; 
	}
	
	protected Map<String, Object> parseResponse(String strResponse) 
	{
		return null;
	}
	
	@Override
	protected Map<String, Object> process(Map<String, Object> mapData) 
	{
		mapData = checkResponse( mapData );
	     if( mapData == null )
	     {
	     	return null;
	     }
	     Integer nError = (Integer)mapData.get("errcode");
	     // After checkResponse the code is never null, since a missing one becomes 200.
	     if( nError == 1 )
	     {
    		 String strResponse = (String) mapData.get("content");
    		 // The parsed map replaces the whole result; the default parseResponse returns null,
    		 // so the callback is then skipped.
    		 mapData = parseResponse(strResponse);    		 
	     }
		return mapData;
	}
}
