/*
 * Package changes reach one shared receiver, which updates the stored install states first and
 * then the screens that are open.
 */
package com.quararex.recommend.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quararex.recommend.AppManager;
import com.quararex.recommend.ui.AppDetailActivity;
import com.quararex.recommend.ui.AppListActivity;

/**
 * Listens for packages added, removed and replaced, and hands each on: the install states and
 * statistics (AppManager.refreshAppInfoStatus), the open list and the open detail.
 */
public class PackageInfoReceiver extends BroadcastReceiver {
	/**
	 * Register and unregister both act on this instance, so an unregister always matches what was
	 * registered.
	 */
	private static final PackageInfoReceiver shared = new PackageInfoReceiver();

	public static void registerReceiver(Context context, BroadcastReceiver receiver) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry a package: URI as their data, so the filter needs this scheme
		// to match them.
		filter.addDataScheme("package");
		context.registerReceiver(shared, filter);
	}

	public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
		context.unregisterReceiver(shared);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Runs before the views refresh, so they redraw from the updated states.
		AppManager.getInstance().refreshAppInfoStatus();
		AppListActivity list = AppListActivity.getInstance();
		// A screen that is not open gives null and is skipped.
		if (list != null) {
			list.refreshListView();
		}
		AppDetailActivity detail = AppDetailActivity.getInstance();
		if (detail != null) {
			detail.refreshDownloadBtn();
		}
	}
}
