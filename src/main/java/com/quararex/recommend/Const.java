/*
 * Holds the module's shared constants: version strings and the log tag, text colours, on-device
 * file names, time units and refresh periods, server base addresses, preference names and keys,
 * and request parameter names. Nested static classes group them by use, and private constructors
 * keep any of them from being instantiated. AppManager reads Intervals to decide when to refresh
 * or upload, Files for its timestamp files, and Params with INTERFACE_V for notify requests.
 */
package com.quararex.recommend;

import android.graphics.Color;

public class Const {
    /**
     * The integer version is kept apart from the dotted SDK_VERSION string; neither is derived
     * from the other.
     */
    public static final int    SDK_VERSION_INT          = 1;
    
    public static final String SDK_VERSION              = "1.0.4";
    
    public static final String SDK_SUB_VERSION          = "fix3";
    
    /**
     * AppManager.checkNotify sends this as the v parameter.
     */
    public static final String INTERFACE_V              = "4.0";
    
    public static final String OSTYPE_ANDROID           = "0";
    
    /**
     * Built once at class load; with these values it reads "Rmd1.0.4 fix3", so changing either
     * version string changes every log tag.
     */
    public static final String Tag                      = "Rmd" + SDK_VERSION + " " + SDK_SUB_VERSION;
    
    /**
     * 下载字体颜色
     */
    public static final int DOWNLOAD_TEXT_COLOR = Color.rgb(65, 65, 65);
    
    /**
     * A lighter grey than DOWNLOAD_TEXT_COLOR, which is rgb(65, 65, 65).
     */
    public static final int INSTALLED_TEXT_COLOR = Color.rgb(155, 155, 155);
    
    public static final class Pos {
        /**
         * Distinct integer codes 0 to 2, so a stored value can be matched against them.
         */
        public static final int MAIN_TOP         = 0;
        public static final int MAIN_BUTTOM      = 1;
        public static final int SETTING          = 2;

        private Pos() {}
    }
    
    public static final class Files {
        /**
         * Absolute external-storage root. FILE_PATH ends with a slash but IMAGE_PATH does not, so
         * code that joins a name to IMAGE_PATH must add the separator.
         */
        public static final String SD_FILE_PATH                    = "/sdcard/snda/rmd/";
        public static final String FILE_PATH                       = SD_FILE_PATH + "file/";
    	public static final String IMAGE_PATH                      = SD_FILE_PATH + "image";
    	/**
    	 * Bare file names that AppManager passes to MiscUtil.readFile and writeFile, for the
    	 * app-info upload time and the notify timestamp.
    	 */
    	public static final String FILE_NAME_UPLOAD_APPINFO_TIME   = "tj.rc";
    	public static final String FILE_NAME_NOFITY_AD_TIMESTAMP   = "nt.rc";

        private Files() {}
    }
    
    public static final class Times {
        /**
         * Milliseconds as int, so DAY is 86,400,000. Intervals multiply these in int before
         * widening to long, so any count above 24 days would overflow.
         */
        public final static int SECOND = 1000;
        public final static int MINUTE = 60 * SECOND;
        public final static int HOUR = 60 * MINUTE;
        public final static int DAY = 24 * HOUR;

        private Times() {}
    }
    
    public static final class Intervals {
        /**
         * In ms the periods are 86,400,000 for the app list, 604,800,000 for app names, 21,600,000
         * for the action log and 86,400,000 for notify; AppManager compares elapsed time against
         * them.
         */
        public final static long GET_APP_LIST               = 1 * Times.DAY;
        public final static long GET_APP_NAME               = 7 * Times.DAY;
        public final static long UPLOAD_ACTION_LOG          = 6 * Times.HOUR;
        public final static long GET_NOTIFY                 = 24 * Times.HOUR;

        private Intervals() {}
    }

    public static final class URL {
        /**
         * The server base ends with a slash and the image base does not, so any path appended must
         * match each one.
         */
        public static final String BASE_ERVER_URL                  = "http://r.appsvc.example/";
        public static final String BASE_IMAGE_URL                  = "http://res.m.appsvc.example";

        private URL() {}
    }

    
    public static final class Keys {
        public final static String APP_PRIVATE_KEY                 = "app_private_key_24_chars";
        public final static String LOG_PRIVATE_KEY                 = "log_private_key_24_chars";

        private Keys() {}
    }
    
    /**
     * Preference file names and entry keys; renaming a key string means values saved under the old
     * name are no longer found.
     */
    public static final class Pref {
        public static final String RECOMMEND_PREF_NAME                = "recommend_pref";
        public static final String RECOMMEND_STAT_PREF_NAME           = "recommend_stat_prefs";
        public static final String KEY_TIME_GET_APP_NAME              = "time_getappname";
        public static final String KEY_TIME_GET_APP_LIST              = "time_getapplist";
        public static final String KEY_TIME_UPLOADACTIONOLOG          = "time_uploadactionlog";
        public static final String KEY_FROM_POS                       = "from_pos";
        public static final String KEY_DOWNLOAD_RESULT                = "download_result";   
        public static final String KEY_TIME_NOTIFY_AD                 = "time_notifyad";
        public static final String KEY_TIMESTAMP_NOTIFY               = "timestamp_notify";
        public static final String KEY_PKG_NAMES                      = "apppkg_names";

        private Pref() {}
    }
    
    /**
     * Request parameter names; AppManager.checkNotify adds PARAM_V and PARAM_TIMESTAMP on top of
     * the common parameters from MiscUtil.
     */
    public static final class Params {
        public static final String PARAM_SESSION    = "session";
        public static final String PARAM_USERNAME   = "username";
        public static final String PARAM_IMEI       = "imei";
        public static final String PARAM_IMSI       = "imsi";
        public static final String PARAM_OSTYPE     = "ostype";
        public static final String PARAM_UA         = "ua";
        public static final String PARAM_PAKNAMES   = "paknames";
        public static final String PARAM_APPID      = "appid";
        public static final String PARAM_CHANNELID  = "channelid";
        public static final String PARAM_SDID       = "sdid";
        public static final String PARAM_VERSIONCODE= "versioncode";
        public static final String PARAM_SDK_VERSION = "sdk_v";
        public static final String PARAM_SDK_SUB_VERSION = "sdk_sub_v";
        public static final String PARAM_V                  = "v";
        public static final String PARAM_TIMESTAMP          = "timestamp";

        private Params() {}
    }
    
    public static final class Intents {
        public static final String APP_NAME = "name";
        public static final String APP_ID = "app_id";

        private Intents() {}
    }
}
