package com.quararex.function;

import android.content.Context;

/**
 * The device and the recognition server it talks to: device id, host and port, the auth and params
 * text AuthBuilder makes, and the storage flag ("yes" keeps each recording in a file).
 */
public class AsrClient
{
	private static String storageFlag = "no";
	private final String deviceId;
	private String host = null;
	private short port = 0;
	String authInfo = "";
	String paramsInfo = "";

	public AsrClient(String deviceId)
	{
		this.deviceId = deviceId == null ? "" : deviceId;
	}

	/**
	 * Reads the client's settings from the app's resources: the string asr_storage is the storage flag.
	 */
	public static void init(Context context)
	{
		int id = context.getResources().getIdentifier("asr_storage", "string", context.getPackageName());
		storageFlag = context.getString(id);
	}

	/**
	 * The dialog's view and art are looked up by name in this context's package.
	 */
	public static void initResources(Context context)
	{
		ResourceLoader.packageName = context.getPackageName();
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * The port travels as a short; ports above 32767 come back right from getPort.
	 */
	public void setPort(short port)
	{
		this.port = port;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port & 0xFFFF;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public String getStorageFlag()
	{
		return storageFlag;
	}

	/**
	 * The auth and params text, sent ahead of the audio.
	 */
	public String getAuthInfo()
	{
		return authInfo + paramsInfo;
	}
}
