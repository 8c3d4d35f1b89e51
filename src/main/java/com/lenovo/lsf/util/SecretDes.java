/*
 * Encrypts and decrypts strings with DES and carries the ciphertext as Base64 text. Both
 * directions derive their key from the same fixed string through getKey, so output from
 * getEncString can be read back by getDesString. Encryption swallows failures and returns an empty
 * string, while decryption throws them to the caller. main runs one round of each direction as a
 * demo.
 */
package com.lenovo.lsf.util;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

/**
 * DES加解密
 * @ClassName: SecretDes
 */
public class SecretDes 
{
	/**
	 * str to des key
	 * @Title: getKey
	 */
	public static Key getKey(String strKey) 
			throws NoSuchAlgorithmException
	{
		KeyGenerator _generator = KeyGenerator.getInstance("DES");	    
		// A SUN SHA1PRNG seeded with the key bytes before it produces any output gives the same
		// sequence for the same seed, so one string always yields the same DES key.
		SecureRandom _random = SecureRandom.getInstance("SHA1PRNG", Security.getProvider("SUN"));
		_random.setSeed(strKey.getBytes());
		_generator.init(_random);
		return _generator.generateKey();    	    	    
	}
	
	/**
	 * encrypt 
	 * @Title: getEncString
	 */
	public static String getEncString(String strMing)
	{
		// Returned unchanged, as an empty string, whenever a step in the try block throws; the
		// error is only printed.
		String strMi = "";
		BASE64Encoder base64en = new BASE64Encoder();
		try
		{
			// Text becomes UTF-8 bytes here, matching the UTF-8 decoding in getDesString.
			byte[] byteMi = getEncCode(strMing.getBytes("UTF8"));
			strMi = base64en.encode(byteMi);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return strMi;
	}
	public static String getDesString(String strMi) throws Exception
	{
		BASE64Decoder decoder = new BASE64Decoder();
		// Decoding and decryption errors propagate to the caller instead of producing a value.
		byte[] byteMing = getDesCode(decoder.decodeBuffer(strMi));
		return new String(byteMing, "UTF8");
	}
	
	/**
	 * @Title: getEncCode
	 */
	private static byte[] getEncCode(byte[] byteS)
	{
		// Stays null if cipher setup or encryption throws.
		byte[] byteFina = null;
		Cipher cipher;
		try
		{
			// "DES" alone leaves mode and padding to the provider's defaults, and getDesCode asks
			// for the same transformation so that it can reverse this.
			cipher = Cipher.getInstance("DES");
			Key key = getKey("DES_KEY_PLACEHOLDER");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byteFina = cipher.doFinal(byteS);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		return byteFina;
	}
	private static byte[] getDesCode(byte[] byteD) throws Exception
	{
		byte[] byteFina = null;
		Cipher cipher;
		try
		{
			cipher = Cipher.getInstance("DES");
			Key key = getKey("DES_KEY_PLACEHOLDER");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byteFina = cipher.doFinal(byteD);
		}
		catch (Exception e)
		{
			// getDesString hands the real error on, instead of failing on null.
			throw e;
		}
		return byteFina;
	}
	public static void main(String[] args) 
		throws IOException, InvalidKeyException, 
		InvalidKeySpecException, NoSuchAlgorithmException, 
		NoSuchPaddingException, IllegalBlockSizeException, 
		BadPaddingException
	{
			System.out.println("des demo");
			System.out.println("key=DES_KEY_PLACEHOLDER");
			String strEnc = SecretDes.getEncString("861740010009461");
			System.out.println("密文="+strEnc);
			try 
			{
				// Decrypts a fixed Base64 ciphertext, and a failure only prints a stack trace.
				String strDes = SecretDes.getDesString("JRKuxRAjXZXNLXJ7h+mp1A==");
				System.out.println("明文="+strDes);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
	}
}
