package com.quararex.inote.lenovo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.quararex.inote.lenovo.activity.PublicSoftWareListActivity;
import com.quararex.inote.lenovo.service.AutoSyncService;
import com.quararex.lib.util.ApkHelper;
import com.quararex.sdw.woa.recommend.api.RecommendAPI;
import com.quararex.sdw.woa.recommend.net2.ProtocalProxy;
import com.quararex.sdw.woa.recommend.util.Constants;

/**
 * The app's launcher: starts the kits and the sync service, and opens the recommend list and the
 * software list.
 */
public class Inote extends Activity implements View.OnClickListener {

	public static Inote instance = null;

	/** Where the app's own update package is saved, and where it is fetched from. */
	public static String appPath = Constants.SD_FILE_PATH + "iNote.apk";
	public static String needUpdateAppURL = Constants.BASE_SERVER_URL + "apk/iNote.apk";

	/** The app's ids with the recommend servers, from the manifest's meta-data. */
	private String mAppId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.inote_main);
		findViewById(R.id.open_recommend).setOnClickListener(this);
		findViewById(R.id.open_softlist).setOnClickListener(this);
		mAppId = ApkHelper.getMetaData(this, "RECOMMEND_APPID");
		String channelId = ApkHelper.getMetaData(this, "RECOMMEND_CHANNELID");
		com.quararex.recommend.api.RecommendAPI.init(this, mAppId, channelId);
		// Sign-in is not part of this app, so no user id or phone number is known.
		RecommendAPI.init(this, mAppId, "", "");
		if (!RecommendAPI.isStart()) {
			RecommendAPI.startRecommend(getApplicationContext());
		}
		startService(new Intent(this, AutoSyncService.class));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.open_recommend:
			com.quararex.recommend.api.RecommendAPI.openRecommendActivity(this);
			break;
		case R.id.open_softlist:
			Intent intent = new Intent(this, PublicSoftWareListActivity.class);
			intent.putExtra(Constants.INTENT_KEY_APPID, mAppId);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/** The current user's id: the one the software kit's init stored. */
	public static String getUserSndaID() {
		return instance.getSharedPreferences(Constants.RECOMMEND_PREF_NAME, Context.MODE_PRIVATE)
				.getString(Constants.KEY_RECOMMEND_SELF_SDID, "");
	}

	/**
	 * The app's sync: the software list. On success its time is kept for AutoSyncService.
	 */
	public void startSyncByAuto() {
		if (ProtocalProxy.getAppListReq(this, true) == 0) {
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putLong("lastSyncTime_prefix" + getUserSndaID(), System.currentTimeMillis()).commit();
		}
	}
}
