package com.quararex.sdw.woa.recommend.net;

import android.app.Activity;
import android.os.AsyncTask;

import com.quararex.sdw.woa.recommend.callback.CallBack;

import java.util.Map;

/**
 * Base of the kit's HTTP tasks: execute takes the CallBack as its first argument, and the task
 * hands its result map to it through doCallback.
 */
public abstract class HttpAsyncTask extends AsyncTask<Object, Object, Object> {

	protected Activity mActivity;

	protected CallBack objCallBack;

	public HttpAsyncTask(Activity act) {
		mActivity = act;
	}

	public void doCallback(Map<String, Object> map) {
		objCallBack.doCallBack(map);
	}
}
