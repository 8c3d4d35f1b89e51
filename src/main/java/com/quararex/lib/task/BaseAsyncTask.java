/*
 * An AsyncTask base that runs doTask in the background with two arguments: an optional Bundle and
 * the task's Integer cookie. The result map goes through process and checkResponse, which add the
 * task type, the error code and its message. On the main thread the map goes to the weakly held
 * callback, and the task then removes itself from TaskManager. Subclasses override doTask, process
 * and getCustomErrMsg.
 */
package com.quararex.lib.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.http.TaskManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class BaseAsyncTask  extends AsyncTask<Object, Object, Object> 
{
	protected long nId;	
	/**
	 * Held weakly so the callback can be garbage-collected while the task runs; getCallBack then
	 * returns null.
	 */
	protected WeakReference<ICallBack> objCallBack = null;
	protected Context context = null;
	protected int nCookie = 1000;
	protected Bundle mParams = null;
	protected int nTaskType = -1;
	
	public BaseAsyncTask(Context context,ICallBack callback) 
	{
		this.context = context;
		objCallBack = new WeakReference<ICallBack>(callback);
	}	
	
	public ICallBack getCallBack()
	{
		return (objCallBack == null || objCallBack.get() ==null) ? null :objCallBack.get();
	}
	
	public void cancelTask()
	{
		// Cancels the task and also frees its TaskManager entry, since onPostExecute does not run
		// after a cancel.
		cancel(true);
		TaskManager.getInstance().RemoveTask(nCookie);
	}
	
	public long getId() 
	{
		// Drawn once, so TaskManager finds the same id when it removes the task.
		if (nId == 0)
		{
			Random r = new Random();
			nId = Math.abs(r.nextLong());		
		}
		return nId;
	}
	
	public void setCookie(int nCookie)
	{
		this.nCookie = nCookie;
	}
	protected boolean checkParams(Object[] params)
	{
	    // Requires exactly two arguments: the first must be a Bundle or null, and the second is
	    // not checked here.
	    if( params.length != 2)
	    {
	        return false;
	    }
	    if( params[0] != null )
	    {
	        if( !Bundle.class.isInstance( params[0] ) )
	        {
	            return false;
	        }
	    }
	    return true;
	}
	@Override
	protected Map<String,Object> doInBackground(Object... params)
	{
		if( !checkParams( params ))
	    {
			Map<String,Object> mapData = new HashMap<String,Object>();
			setErr( 1, mapData );			
			// Bad arguments skip doTask and process, and the map returns with error code 102.
			mapData.put( "errcode", 102 );
			return mapData;
	    }
		
		if( params[1] != null )
		{
			if( Integer.class.isInstance( params[1] )  )
			{
				// TaskManager sets the same cookie before it starts the task, so a cancel that
				// comes first removes the matching entry too. A non-Integer leaves it as it is.
				nCookie = (Integer) params[1];
			}
		}
		Map<String,Object> mapData  = doTask(params);		
		return process(mapData);
	}
	
	protected Map<String, Object> doTask(Object[] params) 
	{
		return null;
	}
	
	protected String getCustomErrMsg( int nError )
	{
		return null;
	}
	
	protected Map<String, Object> checkResponse( Map<String, Object> mapData )
	{
		if( mapData == null )
		{
			return null;
		}
		
		mapData.put( "tasktype", nTaskType );
		
		Integer nError = (Integer) mapData.get( "errcode" );
		if( nError == null )
		{
			// A map without an error code is treated as error 200.
			nError = 200;
		}
		if( nError != 1 )
		{
			setErr( nError, mapData );
		}else
		{
			setErr( 1, mapData );
		}
		
		return mapData;
	}
	
	protected Map<String, Object> process(Map<String,Object> mapData)
	{	
		return checkResponse( mapData );
	}
	
	protected void setErr( int nErrCode, Map<String, Object> mapData)
	{
		if( mapData != null )
		{
			mapData.put( "errcode", nErrCode );
			String errmsg = HttpUtil.getErrorDesc( nErrCode );
			if( errmsg == null || errmsg.equals( "" ) )
			{
				// The subclass message is used only when HttpUtil has no text for the code.
				errmsg = getCustomErrMsg( nErrCode );
			}
			mapData.put( "errmsg", errmsg );
		}		
	}
	
	@Override
	@SuppressWarnings("unchecked")	
	protected void onPostExecute(Object result) 
	{
		// The callback is skipped if it has been released or the result is null, but the task is
		// removed in every case.
		if (getCallBack() != null && result != null) 
		{
			getCallBack().doCallBack((Map<String, Object>) result);
		}	
		
		TaskManager.getInstance().RemoveTask(nCookie);
	}
}
