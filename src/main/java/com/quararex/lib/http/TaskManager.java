/*
 * A single shared queue of pending async tasks. PushTask and ContinueTask tag each task with a
 * cookie and queue it, refusing a task whose id is already held unless repeats are allowed.
 * ExecuteTaskReq pops and starts up to three tasks per call and records each one by its cookie.
 * RemoveTask, which tasks call when they finish or are cancelled, frees the cookie entry and the
 * id so the same task can be queued again.
 */
package com.quararex.lib.http;

import android.os.Bundle;
import android.util.Log;

import com.quararex.lib.task.BaseAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TaskManager 
{
	private static TaskManager manager = new TaskManager();
	/**
	 * The counter is incremented before it is read, so the first cookie issued is 1001.
	 */
	private Integer nCookie = 1000;
	private LinkedList<TaskData> reqList = null;
	private Map<Integer,BaseAsyncTask> mapTask = null;
	/**
	 * Holds the ids of queued and running tasks, for the duplicate check; an id is freed only
	 * through RemoveTask.
	 */
	private List <Long> listId = null;
	private TaskManager()
	{		
		reqList = new LinkedList<TaskData>();
		mapTask = new HashMap<Integer,BaseAsyncTask>();
		listId = new ArrayList <Long>();		
	}
	
	public static TaskManager getInstance()
	{
		return manager;
	}
	
	public void RemoveTask(int nCookie)
	{
		BaseAsyncTask task = mapTask.get(nCookie);
		if (task != null)
		{
			long nId = task.getId();
			// Long.valueOf makes this remove the matching value rather than the element at that
			// index.
			listId.remove(Long.valueOf(nId));
			mapTask.remove(nCookie);
		}
	}
	
	public BaseAsyncTask getTask(int nCookie)
	{
		return mapTask.get(nCookie);
	}
	
	public synchronized Integer AddCookie()
	{
		getInstance().nCookie++;
		return getInstance().nCookie;
	}
	
	public Integer GetCookie()
	{
		return getInstance().nCookie;
	}
	
	
	public Integer PushTask(TaskData reqObj)
	{ 
		if (reqObj == null)
		{
			return 0;
		}
		else
		{
			// The cookie is taken before the duplicate check, so a refused push still uses up a
			// number.
			Integer nCookie = AddCookie();
			reqObj.nCookie = nCookie;
			long nId = Math.abs(reqObj.task.getId());
			if (!reqObj.bAllowRepeated)
			{
				for (int i=0;i<listId.size();i++)
				{
					if (nId == listId.get(i))
					{
						// A return of 0 means the task was refused as a duplicate and was not
						// queued.
						return 0;
					}
				}
			}
			if (reqObj.nCookie == 0)
			{
				Log.d("SNLib","Cookie:"+ reqObj.nCookie);
			}
			listId.add(nId);			
			reqList.offer(reqObj);
						
			return reqObj.nCookie;
		}
	}
	
	public Integer ContinueTask(int nCookie,TaskData reqObj)
	{
		long nId = reqObj.task.getId();
		if (!reqObj.bAllowRepeated)
		{
			for (int i=0;i<listId.size();i++)
			{
				if (nId == listId.get(i))
				{
					return 0;
				}
			}
		}
		
		listId.add(nId);
		// The caller's cookie is reused instead of a new one, so the continued task keeps its
		// earlier identity.
		reqObj.nCookie = nCookie;
		reqList.offer(reqObj);
		return nCookie;
	}
	
	public TaskData PopTask()
	{
		if (reqList == null )
		{
			return null;
		}
		
		if ( reqList.size() == 0)
		{
			return  null;
		}else 
		{
			TaskData h = reqList.poll();		
			if (h == null)
			{					
				return null;
			}
			return h;
		}
	}	
	
	private void ExecuteTask(TaskData taskData)
	{
		if (taskData != null)
		{
			if (taskData.nCookie ==0 )
			{
				Log.d("SNLib","Cookie:"+ nCookie);
			}
			taskData.task.setCookie(taskData.nCookie);
			taskData.task.execute(taskData.params,taskData.nCookie);
			mapTask.put(taskData.nCookie, taskData.task); 
			// After this, only mapTask refers to the running task.
			taskData.task = null;			
		}
	}	
	
	public void ExecuteTaskReq()
	{		
		TaskData taskObj;
		int nSendNum = 0;	
		do
		{
			// At most three tasks start per call; for example, with five queued, three start and
			// two wait for the next call.
			int nMaxNum = 3;
			if (nSendNum >= nMaxNum)
			{
				break;
			}
			
			taskObj = PopTask();
			if (taskObj == null)
			{
				break;
			}
			ExecuteTask(taskObj);
			++nSendNum;
		}while(true);
	}
	
	public static void addTask(BaseAsyncTask task,Bundle params,boolean bAllowRepeated)
	{
		TaskData data = new TaskData(task,params);
		data.bAllowRepeated = bAllowRepeated;
		// Only queues the task; nothing runs until ExecuteTaskReq is called.
		getInstance().PushTask(data);		
	}
	
	public static void continueTask(int nCookie,BaseAsyncTask task,Bundle params,boolean bAllowRepeated)
	{
		TaskData data = new TaskData(task,params);
		data.bAllowRepeated = bAllowRepeated;
		getInstance().ContinueTask(nCookie, data);		
	}		
}
