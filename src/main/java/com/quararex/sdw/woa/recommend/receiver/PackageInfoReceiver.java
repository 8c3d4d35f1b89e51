package com.quararex.sdw.woa.recommend.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.quararex.inote.lenovo.R;
import com.quararex.inote.lenovo.activity.PublicSoftWareListActivity;
import com.quararex.inote.lenovo.activity.SoftWareDetailActivity;
import com.quararex.sdw.woa.recommend.util.AppUtil;

/**
 * Listens for packages added, removed and replaced, refreshes the kit's package list, and tells
 * the open list and detail screens.
 */
public class PackageInfoReceiver extends BroadcastReceiver {

	private static final PackageInfoReceiver sReceiver = new PackageInfoReceiver();
	private static Context sContext = null;

	/**
	 * Starts listening on the application context with the kit's own receiver; the receiver
	 * argument is not used. A second call while listening changes nothing.
	 */
	public static synchronized void registerReceiver(Context context, PackageInfoReceiver receiver) {
		if (sContext != null) {
			return;
		}
		sContext = context.getApplicationContext();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addDataScheme("package");
		sContext.registerReceiver(sReceiver, filter);
	}

	/** Stops listening; the receiver argument is not used. */
	public static synchronized void unregisterReceiver(Context context, PackageInfoReceiver receiver) {
		if (sContext != null) {
			sContext.unregisterReceiver(sReceiver);
			sContext = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		AppUtil.refresh(context);
		PublicSoftWareListActivity list = PublicSoftWareListActivity.instance;
		SoftWareDetailActivity detail = SoftWareDetailActivity.instance;
		// The detail page's callbacks use its details, so it is told only once they are shown.
		if (detail != null && detail.findViewById(R.id.content).getVisibility() != View.VISIBLE) {
			detail = null;
		}
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			if (list != null) {
				list.onInstalled();
			}
			if (detail != null) {
				detail.onInstalled();
			}
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			if (list != null) {
				list.onUninstalled();
			}
			if (detail != null) {
				detail.onUninstalled();
			}
		} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			if (list != null) {
				list.onReplaced();
			}
			if (detail != null) {
				detail.onReplaced();
			}
		}
	}
}
