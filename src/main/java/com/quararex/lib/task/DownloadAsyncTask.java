/*
 * Downloads strUrl into strSavePath through HttpUtil.doGetFile, naming the file after the last
 * segment of the URL and passing the resume flag along. It replaces doInBackground entirely, so
 * doTask is never called and each validation error still goes through process. Its process accepts
 * codes 1 and 110 as success, but only when the result carries a "path".
 */
package com.quararex.lib.task;

import android.content.Context;
import android.os.Bundle;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;

import java.util.HashMap;
import java.util.Map;

public class DownloadAsyncTask extends HttpGetTask 
{
    protected String strDownloadFileName = "";
    protected String strSavePath = "";
    /**
     * Passed to doGetFile as its resume flag, and true unless setContinue changes it.
     */
    protected Boolean bContinue = true;
    
	public DownloadAsyncTask(Context context,ICallBack callback) 
	{
		super(context,callback);	
		nTaskType = 1;
	}
	
	public void setSavePath(String strPath)
	{
		strSavePath = strPath;
	}
	
	public void setContinue(boolean bContinue)
	{
		this.bContinue = bContinue;
	}
	
	@Override
	protected Map<String, Object> doInBackground(Object... params) 
	{		
		if (params.length != 2 )
	       	{
	            Map<String,Object> mapData = new HashMap<String,Object>();
	            mapData.put( "errcode", 102 );
	            return  process( mapData );
	       	}
	       	if( !( params[0] == null || Bundle.class.isInstance( params[0])))
	       	{
	            Map<String,Object> mapData = new HashMap<String,Object>();
	            mapData.put( "errcode", 102 );
	            return  process( mapData );
	       	}
	       	if (params[1] != null )
	        {
	            if( Integer.class.isInstance( params[1] ))
	            {
	                nCookie = (Integer) params[1];
	            }
	        }
	        // The name is the text after the last '/' (for example ".../files/a.apk" gives
	        // "a.apk"), else after the last '\\', else it stays empty.
	        int nIndex = strUrl.lastIndexOf('/');
	        if( nIndex != -1 )
	        {
	            strDownloadFileName = strUrl.substring( nIndex+1 );
	        }
	        else
	        {
	        	nIndex = strUrl.lastIndexOf('\\');
	        	if (nIndex != -1)
	        	{
	        		strDownloadFileName =strUrl.substring( nIndex+1 );
	        	}
	        }
	      
	        // A fresh HttpUtil replaces the one made in the constructor, so the listener has to be
	        // set again.
	        httpRequest  = new HttpUtil(context);
	        httpRequest.setListener( this );
	        
	        mParams = (Bundle) params[0]; 	        
	        if (mParams == null)
	        {
	        	mParams = new Bundle();
	        }
	        for (String key : mParams.keySet())
	        {
	        	// Each Bundle value is read as a string.
	        	httpRequest.addParams(key, mParams.getString(key));		        	
	        }
	        Map<String,Object> mapData = httpRequest.doGetFile(context,strUrl,strSavePath,strDownloadFileName,bContinue);	        	        
	        return  process( mapData );	        
	 }
		
	protected Map<String, Object> process(Map<String, Object> mapData) 
	{
		if( mapData == null )
		{
			return null;
		}
		 Integer nError = (Integer) mapData.get( "errcode" );	     
	     if( nError == null )
	     {
	           setErr( 200, mapData );
	     }else if( nError != 1 && nError != 110 )
	     {
	     	setErr( nError, mapData );
	     }else
	     {
	     	String strSavePath = (String) mapData.get( "path" );
	     	if( strSavePath == null )
	        {
	     		// A success code with no "path" is turned into error 201.
	     		setErr( 201, mapData );
	        }else
	        {
	        	// The task type is added only on a successful download.
	        	mapData.put( "tasktype", nTaskType );
	     		setErr( nError, mapData );
	     		mapData.put( "path", strSavePath );
	        }
	     }
	     return mapData;
	}
}
