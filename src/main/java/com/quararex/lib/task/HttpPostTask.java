/*
 * Runs a POST request for an asynchronous HTTP task and can serve and store responses through a
 * file cache keyed by the full request URL. doHttpRequest first looks for a fresh cache entry. If
 * none is found, it sends a plain or single-parameter POST and writes non-empty content back with
 * a timestamp. process keeps the checkResponse result unless errcode is 1, in which case
 * parseResponse builds the result from the content.
 */
package com.quararex.lib.task;

import android.content.Context;
import android.util.Log;

import com.quararex.lib.http.FileCache;
import com.quararex.lib.http.ICallBack;

import java.util.HashMap;
import java.util.Map;

public class HttpPostTask extends HttpAnsycTask
{

	/**
	 * When true, doHttpRequest sends the request through doPostRequestWithSingleParams instead of
	 * doPostRequest.
	 */
	protected boolean bSingleParamPost = false;

	public HttpPostTask(Context ctx, ICallBack callBack)
	{
		super(ctx, callBack);
	}

	@Override
	protected Map<String, Object> doHttpRequest() {
		Map<String, Object> response;

		if(bCached && !bForceRefresh)
		{
			String strCacheKey = this.httpRequest.getRequestUrl(strUrl);
			String strCacheResponse = FileCache.getFromCache(context, strCacheKey);

			if((strCacheResponse!=null) && (!strCacheResponse.equals("")))
			{
				// cached entry is "<time millis>:<content>"
				int nIndex = strCacheResponse.indexOf(':');
				// An entry without a colon is ignored and the request goes to the network.
				if(nIndex!=-1)
				{
					String strTime = strCacheResponse.substring(0, nIndex);
					long lTime = Long.parseLong(strTime);
					strCacheResponse = strCacheResponse.substring(nIndex+1);

					// nCacheTime is in seconds. For example, an entry stored at 1000 ms and read
					// at 61000 ms with nCacheTime 60 gives 60000 <= 60000, so it is still used.
					if((System.currentTimeMillis() - lTime) <= nCacheTime*1000L)
					{
					    response = new HashMap<String, Object>();
						// errcode 1 makes process parse the cached content exactly like a network
						// reply.
						response.put("errcode", 1);
					    response.put("content", strCacheResponse);

					    Log.d("TYLib", "load response from cache success:");
					    Log.d("TYLib", strCacheResponse);
					    return response;
					}
				}
			}
		}

	    if(!bSingleParamPost)
	    	response = httpRequest.doPostRequest(strUrl);
	    else
	    	response = httpRequest.doPostRequestWithSingleParams(strUrl);

	    // A forced refresh neither reads nor rewrites the cache, and empty content is never
	    // stored.
	    if(bCached && (response!=null) && !bForceRefresh)
	    {
	    	String strCacheResponse = (String)response.get("content");

	    	if((strCacheResponse!=null) && (!strCacheResponse.equals("")))
	    	{
	    		String strCacheKey = this.httpRequest.getRequestUrl(strUrl);
	    		boolean bRet = FileCache.saveToCache(context, strCacheKey, System.currentTimeMillis() + ":" + strCacheResponse);
	    		if(bRet)
	    		{
	    			Log.d("SNLib", "save response into cache success:");
	    			Log.d("SNLib", strCacheResponse);
	    		}
	    	}
	    }

	    return response;
	}

	/**
	 * Returns null here; subclasses override it to build the result map from the response text.
	 */
	protected Map<String, Object> parseResponse(String content)
	{
		return null;
	}

	@Override
	protected Map<String, Object> process(Map<String, Object> response)
	{
		Map<String, Object>	mapData = checkResponse(response);

		Integer errcode = (Integer)response.get("errcode");

		if(errcode == 1)
		{
			String content = (String)response.get("content");
			mapData = parseResponse(content);
		}

    	return mapData;
	}

}
