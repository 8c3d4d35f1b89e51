package com.quararex.config;

/**
 * Holds the flag that turns on the voice views' log output; SdkInfo.setDebug sets it.
 */
public class DebugConfig
{
	public static boolean debug = false;
}
