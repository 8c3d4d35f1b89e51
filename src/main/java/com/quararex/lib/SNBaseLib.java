package com.quararex.lib;

import android.os.Handler;
import android.os.Looper;

import com.quararex.lib.http.TaskManager;

/**
 * Base-library singleton. init sets the task queue going: TaskManager.ExecuteTaskReq runs on the
 * main thread now and then again every PUMP_INTERVAL ms, so queued tasks start there.
 */
public class SNBaseLib {
	private static final long PUMP_INTERVAL = 500;
	private static SNBaseLib instance = new SNBaseLib();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable pump = new Runnable() {
		public void run() {
			TaskManager.getInstance().ExecuteTaskReq();
			handler.postDelayed(this, PUMP_INTERVAL);
		}
	};

	public static SNBaseLib getInstance() {
		return instance;
	}

	/** Starts the pump again, replacing any that is already queued. */
	public void init() {
		handler.removeCallbacks(pump);
		handler.post(pump);
	}
}
