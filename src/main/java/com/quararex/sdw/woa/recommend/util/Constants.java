/*
 * Holds the shared settings of the recommend module: server endpoints, preference and intent key
 * names, app-info field names, list separators, text colours and two static maps used as
 * process-wide stores. All values are fixed except APPID, updatetag, blacklist_appids and the map
 * contents. loadProperties fills blacklist_appids from a raw properties resource, and only on its
 * first successful pass.
 */
package com.quararex.sdw.woa.recommend.util;

import android.content.Context;
import android.graphics.Color;

import com.quararex.inote.lenovo.R;
import com.quararex.sdw.woa.recommend.bin.SoftWare;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class Constants {
	public static final String PACKAGE_NAME = "com.quararex.sdw.woa.recommend";
	public static final int CLIENT_VERSIONCODE = 1;
	public static final int DIALOG_KEY = 1;


	/**
	 * Directory scanned by AppUtil.judgeFileExist.
	 */
	public static final String SD_FILE_PATH = "/sdcard/sdwoa/";
	
	public static int APPID;
	public static String updatetag = "0";

	/**
	 * Null means not yet loaded; loadProperties sets it to a string, empty on failure, so the
	 * resource is read once per process.
	 */
	public static String blacklist_appids = null;
	public static final String BASE_SERVER_URL = "http://oa.example/";
	public static final String BASE_IMAGE_URL = "http://images.example";
	public static final String SOFTLIST_SERVER_URL = BASE_SERVER_URL
			+ "HurrayWirelessOA/api/appmore/applikelist";
	public static final String SOFTDETAIL_SERVER_URL = BASE_SERVER_URL
			+ "HurrayWirelessOA/api/appmore/appdetail";
	
	public static final String BASE_NEW_SERVER_URL = "http://recommend.example";
	public static final String LIKESANDVERSIONS_URL = BASE_NEW_SERVER_URL
			+ "/services/recommend/toplistupdatelist";
	public static final String UPLOAD_LOG_URL = "http://log.recommend.example/services/recommend/apps";
	public static final String DOWNLOADAPK_PATH = BASE_SERVER_URL + "cookie/Recommend.apk";
	/**
	 * Written as 60 * 1000, which is one minute when read as milliseconds.
	 */
	public static final int NETTIMEOUT = 60 * 1000;

	/**
	 * Both colours are greys; the darker one is for download labels and the lighter one for
	 * installed labels.
	 */
	public static final int DOWNLOAD_TEXT_COLOR = Color.rgb(65, 65, 65);
	public static final int INSTALLED_TEXT_COLOR = Color.rgb(155, 155, 155);

	public static final String APPINFO_APPID = "appid";
	public static final String APPINFO_TITLE = "title";
	public static final String APPINFO_VERSION = "version";
	public static final String APPINFO_NAME = "name";
	public static final String APPINFO_SIZE = "size";
	public static final String APPINFO_DOWNLOADCOUNT = "downloadcount";
	public static final String APPINFO_LANGUAGE = "language";
	public static final String APPINFO_ICONPATH = "iconpath";
	public static final String APPINFO_IMAGEPATH = "imagepath";
	public static final String APPINFO_CREATETIME = "createtime";
	public static final String APPINFO_DOWNLOADPATH = "downloadpath";
	public static final String APPINFO_AUTHOR = "author";
	public static final String APPINFO_DESCRIPTION = "description";
	public static final String APP_TAG = "tag";

	public static final String RECOMMEND_PREF_NAME = "recommend_pref";
	public static final String KEY_RECOMMEND_SELF_PHONENUMBER = "recommend_self_phonenumber";
	public static final String KEY_RECOMMEND_SELF_SDID = "recommend_self_sdid";
	public static final String KEY_RECOMMEND_SELF_APPID = "recommend_self_app_id";
	public static final String KEY_RECOMMEND_APPPKG_NAMES = "recommend_apppkg_names";
	public static final String KEY_RECOMMEND_STATLOG_UPLOADED = "recommend_statLog_uploaded";
	public static final String RECOMMEND_STAT_PREF_NAME = "recommend_stat_prefs";
	public static final String INTENT_KEY_APP = "app";

	public static final String INTENT_KEY_APPID = "appID";
	
	public static final String SEPARATOR_DOUHAO = ",";
	public static final String SEPARATOR_SHUGANG = "|";
	/**
	 * Escaped because String.split takes a regex, and a bare "|" is an empty alternation that
	 * would split between every character; SEPARATOR_SHUGANG is the literal form for joining.
	 */
	public static final String SEPARATOR_SHUGANG_RE = "\\|";
	/**
	 * Same character AppUtil.getRecommendAppPkgNames uses to join its result.
	 */
	public static final String SEPARATOR_MAOHAO = ":";
	
	public static final String APPPKGNAMES_URL = BASE_NEW_SERVER_URL + "/services/recommend/packagelist";

	/**
	 * Static mutable maps live as long as the process and are shared by every caller.
	 */
	public static HashMap<String, ArrayList<SoftWare>> listCategorys = new HashMap<String, ArrayList<SoftWare>>();
	
	public static HashMap<String, String[]>  filenames = new HashMap<String, String[]>();
	
	/**
	 * The stream is closed in the inner finally even when load throws; any exception is printed,
	 * blacklist_appids stays null and is then replaced by an empty string.
	 */
	public static void loadProperties(Context context) {
		if (blacklist_appids == null) {
			try {
				InputStream is = context.getResources().openRawResource(R.raw.recommend);
				Properties prop = new Properties();
				try {
					prop.load(is);
				} finally {
					is.close();
				}
				blacklist_appids = prop.getProperty("blacklist_appids");
				LogUtil.d("recommend_loadProp", "blacklist_appids = " + blacklist_appids);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An empty string marks the property as loaded, so later calls skip the resource even
			// when it was missing or unreadable.
			if (blacklist_appids == null) {
				blacklist_appids = "";
			}
		}
	}

	
}
