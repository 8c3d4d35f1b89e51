/*
 * Uploads an in-memory byte array by POST as an asynchronous HTTP task. setUploadData must be
 * called before the task runs. process keeps the checkResponse result unless errcode is 1, when
 * the result of parseResponse replaces it.
 */
package com.quararex.lib.task;

import android.content.Context;

import com.quararex.lib.http.ICallBack;

import java.util.Map;

public class HttpUploadStreamTask extends HttpAnsycTask {

	protected byte[] byteData;

	public HttpUploadStreamTask(Context ctx, ICallBack callBack) {
		super(ctx, callBack);

	}

	public void setUploadData(byte[] byteData)
	{
		this.byteData = byteData;
	}

	@Override
	protected Map<String, Object> doHttpRequest() {

		return httpRequest.doStreamPostRequest(strUrl, byteData);
	}

	/**
	 * Returns null here; subclasses override it to turn the reply text into the result map.
	 */
	protected Map<String, Object> parseResponse(String content)
	{
		return null;
	}

	@Override
	protected Map<String, Object> process(Map<String, Object> response)
	{
		Map<String, Object> mapData = checkResponse(response);

		Integer errcode = (Integer)response.get("errcode");

		if(errcode == 1)
		{
			String content = (String)response.get("content");
			mapData = parseResponse(content);
		}

    	return mapData;
	}

}
