package com.quararex.lib.http;

import java.util.Map;

/**
 * Receives a task's result map ("errcode", "errmsg" and the task's own keys) on the UI thread.
 */
public interface ICallBack {
	public void doCallBack(Map<String, Object> mapData);
}
