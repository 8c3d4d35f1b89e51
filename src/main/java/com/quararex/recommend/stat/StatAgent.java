/*
 * Counts analytics events locally. Each event adds an amount to an integer stored in a private
 * SharedPreferences file, under a key made of the current hour, the event tag and an optional
 * label. The shorter overloads default the label to none and the amount to 1, and all of them end
 * in the four-argument onEvent. The EVENT_ constants are the tag strings callers pass. Nothing
 * here sends the counts anywhere; they only build up per hour bucket.
 */
package com.quararex.recommend.stat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quararex.recommend.Const;
import com.quararex.recommend.db.DataCenter;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class StatAgent {
    /**
     * Package-private lock guarding the read-then-write of a counter, so concurrent events on one
     * key do not lose increments.
     */
    static final Object SYNC_OBJ = new Object();

	public static final String EVENT_UPDATE_NO_NETWORK_TAG = "update_no_network";
	public static final String EVENT_UPDATE_FAIL_TAG = "update_fail";
	public static final String EVENT_UPDATE_FAIL_NO_WORK_TAG = "update_failed_no_network";
	public static final String EVENT_UPDATE_FAIL_NO_SPACE_TAG = "update_failed_no_space";
	public static final String EVENT_UPDATE_FAIL_SERVER_ERROR_TAG = "update_server_error";
	public static final String EVENT_UPDATE_FAIL_FILENOTEXIST_TAG = "update_no_file";
	public static final String EVENT_UPDATE_FAIL_CANEL_TAG = "update_failed_cancel";
	public static final String EVENT_UPDATE_CONTINUE_TAG = "update_continue";//断点续传
	public static final String EVENT_UPDATE_INSTALL_DIRECT_TAG = "update_install_direct";//不下载直接安装
	public static final String EVENT_UPDATE_SUCCESS_TAG = "update_success";
	
	public static final String EVENT_DOWNLOAD_NO_NETWORK_TAG = "download_no_network";
	public static final String EVENT_DOWNLOAD_FAIL_TAG = "download_fail";
	public static final String EVENT_DOWNLOAD_FAIL_NO_WORK_TAG = "download_failed_no_network";
	public static final String EVENT_DOWNLOAD_FAIL_NO_SPACE_TAG = "download_failed_no_space";
	public static final String EVENT_DOWNLOAD_FAIL_SERVER_ERROR_TAG = "download_server_error";
	public static final String EVENT_DOWNLOAD_FAIL_FILENOTEXIST_TAG = "download_no_file";//文件不存在
	public static final String EVENT_DOWNLOAD_FAIL_CANEL_TAG = "download_failed_cancel";
	public static final String EVENT_DOWNLOAD_CONTINUE_TAG = "download_continue";//断点续传
	public static final String EVENT_DOWNLOAD_INSTALL_DIRECT_TAG = "download_install_direct";//不下载直接安装
	public static final String EVENT_DOWNLOAD_SUCCESS_TAG = "download_success";
	
	public static final String EVENT_INTO_DETAILACTIVITY_TAG = "into_detailActivity";
	public static final String EVENT_INTO_LISTACTIVITY_TAG = "into_listActivity";
	public static final String EVENT_INTO_WHICH_DETAIL_TAG = "into_whichDetail";
	
	public static final String EVENT_DETAIL_LOADING_TAG = "detail_loadtime";
	public static final String EVENT_LIST_LOADING_TAG = "list_loadtime";
	
	public static final String EVENT_JS_VERSION = "jsversion";
	
	public static final String EVENT_CRASH = "crash";
	
	public static final String EVENT_INTO_OPENLISTFAILED_TAG = "open_listFailed";
	public static final String EVENT_INTO_OPENLISTSUCCESS_TAG = "open_listSuccess";
	
	public static final String EVENT_DOWNLOAD_FROM_DETAIL = "download_from_detail";
	public static final String EVENT_DOWNLOAD_FROM_LIST = "download_from_list";

	public static final String EVENT_CLICK_DOWNLOAD_TAG = "click_download";
	public static final String EVENT_CLICK_UPDATE_TAG = "click_update";

	public static final String EVENT_INSTALL_TAG = "install_success";
	public static final String EVENT_UNINSTALL_TAG = "uninstall_success";

	
    /**
     * Counts one occurrence with no label.
     */
    public static void onEvent(String tag) {
    	onEvent(tag, 1);
    }

    /**
     * Adds acc to the unlabelled counter for this tag.
     */
    public static void onEvent(String tag, int acc) {
    	onEvent(tag, null, acc);
    }
    
    public static void onEvent(String tag, String label) {
    	onEvent(tag, label, 1);
    }

    /**
     * Every overload ends here; the three guards below drop the event with an error log instead of
     * throwing.
     */
    public static void onEvent(String tag, String label, int nAcc) {
    	Context context = DataCenter.getInstance().getApplicationContext();
    	// Events logged before DataCenter has an application context are lost.
    	if (context == null) {
    		// 保证context不为空
    		Log.e(Const.Tag, "upexpected null context");
    		return;
    	}
        if (tag == null || tag.length() == 0) {
        	Log.e(Const.Tag, "tag is null or empty");
    		return;
        }
        // Zero or negative amounts are rejected, so a counter can only grow.
        if (nAcc <= 0) {
        	Log.e(Const.Tag, "Illegal value of acc");
        	return;
        }

        // SimpleDateFormat is not thread-safe, so a new one per call needs no lock; the hour
        // pattern makes one counter per tag per hour.
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd-HH");
        Date curDate = new Date();
        // For tag "click_download" with label "abc" the key is
        // "<yyyy-MM-dd-HH>|click_download-abc"; a null or empty label gives
        // "<yyyy-MM-dd-HH>|click_download".
        String key = formatter.format(curDate) + '|' + tag;
        if (label != null && label.length() > 0) {
        	key += '-' + label;
        }

        // The lock only covers calls made through this class in this process; other writers to the
        // same preferences file are not serialised.
        synchronized (SYNC_OBJ) {
        	SharedPreferences prefs = context.getSharedPreferences("recommend_stat_prefs", Context.MODE_PRIVATE);
        	// A missing key starts at 0; e.g. a stored 3 plus nAcc 2 writes 5.
        	int curAcc = prefs.getInt(key, 0);
        	// commit writes to disk before returning, so the new value is saved before the lock is
        	// released.
        	prefs.edit().putInt(key, curAcc + nAcc).commit();
        }
    }
}
