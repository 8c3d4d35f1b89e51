package com.quararex.lib.http;

import android.os.Bundle;

import com.quararex.lib.task.BaseAsyncTask;

/**
 * One queue entry of TaskManager: the task, its execute params and its cookie.
 */
public class TaskData {
	public int nCookie = 0;
	public BaseAsyncTask task = null;
	public Bundle params = null;
	public boolean bAllowRepeated = false;

	public TaskData(BaseAsyncTask task, Bundle params) {
		this.task = task;
		this.params = params;
	}
}
