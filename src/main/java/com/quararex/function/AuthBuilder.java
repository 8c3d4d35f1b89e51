package com.quararex.function;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Makes the auth and params text the server checks and keeps them in the client. The key itself is
 * never sent: sign is the SHA-256 of "appid:key:device:time" in hex.
 */
public class AuthBuilder
{
	public static String create(AsrClient client, String appId, String appKey) throws SndaError
	{
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey))
		{
			throw new SndaError("appId和appKey不能为空");
		}
		String time = String.valueOf(System.currentTimeMillis());
		String device = client.getDeviceId();
		client.authInfo = "appid=" + URLEncoder.encode(appId, StandardCharsets.UTF_8) + "&device="
				+ URLEncoder.encode(device, StandardCharsets.UTF_8) + "&time=" + time
				+ "&sign=" + sign(appId + ":" + appKey + ":" + device + ":" + time);
		return client.authInfo;
	}

	public static String createParams(AsrClient client, String asrParams)
	{
		client.paramsInfo = "&params="
				+ URLEncoder.encode(asrParams == null ? "" : asrParams, StandardCharsets.UTF_8);
		return client.paramsInfo;
	}

	private static String sign(String s) throws SndaError
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
			{
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new SndaError(e);
		}
	}
}
