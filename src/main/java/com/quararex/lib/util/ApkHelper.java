/*
 * Static helpers that query the running app's own package through PackageManager and handle APK
 * files. The lookups of activities, permissions and meta-data read the current package's info and
 * fall back to false or null when the package is not found, printing the exception. isValidApk
 * checks that a path opens as a zip archive. installApk hands a file URI to whatever activity
 * views package archives.
 */
package com.quararex.lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class ApkHelper {

    public static boolean isValidApk(final String pathname) {
        // zFile stays null only when the ZipFile constructor throws, so the result reports whether
        // the file opened as a zip. An exception from close after a successful open still yields
        // true.
        ZipFile zFile = null;
        try {
            zFile = new ZipFile( pathname );
            zFile.close();
        } catch (IOException e) {
        }
        return zFile != null;
    }
    
    public static int getAppVersionCode(Context context, String pkgName) {
        // Stays 0 when the package is not installed or no info is returned.
        int vc = 0;
        PackageManager manager = context.getPackageManager();
        try 
        {
          PackageInfo info = manager.getPackageInfo(pkgName, 0);
          if (info != null)
            vc = info.versionCode;
        }catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
        return vc;
    }  
    
    public static boolean existActivity(Context ctx, String strActivityName)
    {
        PackageManager packageManager = ctx.getPackageManager();
        try
        {
          PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_PERMISSIONS);

          if ((packageInfo != null) && (packageInfo.activities != null))
          {
            for (int i=0; i<packageInfo.activities.length; i++)
            {
            	final String strName = packageInfo.activities[i].name;
            	// ActivityInfo.name holds the fully qualified class name, so callers must pass the
            	// full name; case is ignored.
            	if(strName.equalsIgnoreCase(strActivityName))
            		return true;
            }
          }
        }
        catch (PackageManager.NameNotFoundException e)
        {
        	e.printStackTrace();
        }
        
        return false;
    }
    

    public static boolean existMetaData(Context ctx, String strMetaDataName)
    {
      final String strMetaName = getMetaData(ctx, strMetaDataName);
      // Whitespace-only values count as absent. Bundle.getString also yields null for a key whose
      // value is not a String.
      return (strMetaName!=null) && (!strMetaName.trim().equals(""));
    }

    public static String getMetaData(Context ctx, String strMetaDataName)
    {
    	String strValue = null;
        PackageManager packageManager = ctx.getPackageManager();
        try
        {
          // GET_META_DATA is required, otherwise applicationInfo.metaData is not filled in.
          ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
          if (applicationInfo != null)
          {
	        	Bundle metaData = applicationInfo.metaData;
	        	if (metaData != null)
	        	{
	        		strValue = metaData.getString(strMetaDataName);
	        	}
          }
        }
        catch (PackageManager.NameNotFoundException e)
        {
        	e.printStackTrace();
        }
        return strValue;
    }

    
    public static boolean existPermission(Context ctx, String strPermissionName)
    {
        PackageManager packageManager = ctx.getPackageManager();
        try
        {
          PackageInfo pInfo = packageManager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_PERMISSIONS);

          // requestedPermissions lists what the manifest declares, not what the user has granted.
          if ((pInfo != null) && (pInfo.requestedPermissions!=null))
          {
            for (int i=0; i<pInfo.requestedPermissions.length; ++i)
            {
            	final String strName = pInfo.requestedPermissions[i];
            	if(strName.equalsIgnoreCase(strPermissionName))
            		return true;
            }
          }
        }
        catch (PackageManager.NameNotFoundException e)
        {
        	e.printStackTrace();
        }
        return false;
    }

    public static void installApk(Activity ac, String strFileName)
    {
    	File downloadFile = new File(strFileName);      
    	// Uri.fromFile yields a file scheme URI for the given path.
    	Uri uri = Uri.fromFile(downloadFile);      
    	Intent installIntent = new Intent(Intent.ACTION_VIEW);      
    	installIntent.setDataAndType(uri, "application/vnd.android.package-archive");      
    	
    	ac.startActivity(installIntent); 
    }
}
