package com.quararex.sdk;

import com.quararex.config.DebugConfig;

/**
 * Version of the voice SDK and the switch for its log output.
 */
public class SdkInfo
{
	public static boolean debug = false;
	private static final String VERSION = "1.0";

	public static String getVersion()
	{
		return VERSION;
	}

	/**
	 * true shows the log output of the dialog, the recognizer and the volume view.
	 */
	public static void setDebug(boolean show)
	{
		debug = show;
		DebugConfig.debug = show;
	}
}
