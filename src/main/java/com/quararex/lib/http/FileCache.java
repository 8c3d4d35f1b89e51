package com.quararex.lib.http;

import android.content.Context;

import com.quararex.lib.util.LibSettings;
import com.quararex.lib.util.MD5Helper;
import com.quararex.lib.util.MiscHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Caches response text for each URL in a file named after the URL's MD5 plus ".txt", under the
 * response path.
 */
public class FileCache {

	public static boolean saveToCache(Context ctx, String strUrl,String strResponse) 
	{
		boolean bSaved = false;
		String strSavePath = LibSettings.getResponsePath(ctx);
		File path = new File(strSavePath);
	    // Continues only if the directory exists or could be created with its parents.
	    if (path.exists() || path.mkdirs()) 
	    {
	    	path.mkdir();
	    
		    String strMD5Url = MD5Helper.getStringMD5(strUrl);
		    strSavePath += strMD5Url;
		    strSavePath += ".txt";
		    File file = new File(strSavePath);
	        boolean exists = file.exists();
	        
	        try {
	        	// An existing file is deleted first, so the new response replaces the cached entry;
	        	// one that cannot be deleted is left untouched and still counts as saved.
	        	if (!exists || file.delete()) {
	        		file.createNewFile();
	        		FileOutputStream fos = new FileOutputStream(strSavePath);
	        		
	        		InputStream is = MiscHelper.String2InputStream(strResponse);
	        		byte[] buf = new byte[1024];
	    	        while (true) {
	    	            int numread = is.read(buf);
	    	            if (numread <= 0) {
	    	                break;
	    	            }
	    	            fos.write(buf, 0, numread);
	    	        }//while

	    	        is.close();
	    	        fos.close();
	           }//if
	           // The result is false only when the directory cannot be made or an IOException
	           // occurs, which deletes the partly written file.
	           bSaved = true;
	        }catch (IOException e) {                       
	        	file.delete();
	        }	
	    }
		
		return bSaved;
	}
	/**
	 * Returns null when no file exists for the URL or reading it fails.
	 */
	public static String getFromCache(Context ctx, String strUrl)
	{
		String strSavePath = LibSettings.getResponsePath(ctx);
	    String strMD5Url = MD5Helper.getStringMD5(strUrl);
	    strSavePath += strMD5Url;
	    strSavePath += ".txt";
	    
	    String strResponse = null;
	    File file = new File(strSavePath);
        if(file.exists()) {
        	try {
        		FileInputStream fis = new FileInputStream(strSavePath);
        		strResponse = MiscHelper.inputStream2String(fis);
        		fis.close();
           } catch (IOException e) {                       
           }	        	
	      }	     
		return strResponse;
	}
}
