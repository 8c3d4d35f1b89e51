/*
 * Loads images from a proxied URL, a file path or the app's assets, converts between Bitmap,
 * Drawable and PNG byte arrays, and decodes large files at reduced resolution. Every method is
 * static and keeps no state; drawable2Bitmap is the step that getResourceBitmap and any
 * Drawable-based caller use to reach a Bitmap. Failures in fetchImage and getDrawableFromAssets
 * are caught and reported as a null result.
 */
package com.quararex.lib.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.quararex.lib.proxy.FileProxy;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageHelper {
    /**
     * 通过FileProxy获取输入流并解码为图片，失败时返回null
     */
    public static Bitmap fetchImage(String strUrl, String strLocalPath) {
        // Stays null if the proxy yields no stream or any exception is thrown, so callers must
        // handle a null return.
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            FileProxy fileProxy = new FileProxy(strUrl, strLocalPath);
            is = fileProxy.getInputStream();
            if (is != null) {
                BufferedInputStream bis = new BufferedInputStream(is);
                bis.mark(0);
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            }
        } catch (Exception e) {
        }
        return bitmap;
    }

    public static Drawable getResourceDrawable(String strPath) {
 		return Drawable.createFromPath(strPath);
 	}
 	
 	public static Bitmap getResourceBitmap(String strPath) {
 		Drawable dPic = getResourceDrawable(strPath);
 		// A null Drawable from the path lookup passes through drawable2Bitmap as a null Bitmap.
 		return drawable2Bitmap(dPic);
 	}
 	
 	public static Drawable getDrawableFromAssets(Context context, String assetsPath) {
 		AssetManager am = context.getAssets();
 		Drawable dPic = null;
 		try
 		{
 			InputStream is = am.open(assetsPath);
 			dPic = Drawable.createFromStream(is, "");
 			is.close();
 		} catch (IOException e) 
 		{
 		}
 		// Null when the asset cannot be opened, since the IOException is caught without
 		// rethrowing.
 		return dPic;
 	}
 	
 	public static Drawable bitmap2Drawable(Bitmap bitmap) {
 		return new BitmapDrawable(bitmap);
 	}
 	
 	public static Bitmap drawable2Bitmap(Drawable drawable) {
 		Bitmap bitmap = null;
 		if (drawable == null)
 		{
 			return bitmap;
 		}
 		
 		// Needs a positive intrinsic width and height, because Bitmap.createBitmap rejects sizes
 		// below one. A non-opaque drawable gets ARGB_8888 to keep its alpha, and an opaque one
 		// uses RGB_565 at half the bytes per pixel.
 		bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
 				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
 		Canvas canvas = new Canvas(bitmap);
 		// Bounds must match the bitmap size before draw, otherwise the drawable renders at
 		// whatever bounds it last had.
 		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
 		drawable.draw(canvas);
 		return bitmap;
 	}
 	
 	public static byte[] bitmap2Bytes(Bitmap bitmap)
 	{
 		byte[] byteRet = null;
 		if (bitmap == null)
 		{
 			return byteRet;
 		}
 	
 		ByteArrayOutputStream baos = new ByteArrayOutputStream();

 		// PNG is lossless, so the quality value 100 does not change the output.
 		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
 		byteRet = baos.toByteArray();
 		return byteRet;
 	}
 	
 	public static Bitmap bytes2Bitmap(byte[] bytes)
 	{
 		// A null array throws NullPointerException on bytes.length, and bytes that cannot be
 		// decoded yield null.
 		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
 	}
 	
 	/**
 	 * 
 	 * 根据文件大小，适当缩放比例加载图片
 	 * @param strImagePath 图片路径
 	 * @return 相应的bitmap
 	 */
 	public static Bitmap fittableDecodeFromPath(String strImagePath)
 	{
 		File fImage = new File(strImagePath);
 		// A missing file has length 0, falls to the plain decode below, and yields null.
 		double nFileSize = fImage.length();
 		Bitmap bRet;
 		
 		// Worked example: a 1.5 MB file is 1,572,864 bytes, which is below 2,097,152 but at least
 		// 1,048,576, so it takes the inSampleSize 6 branch.
 		if (nFileSize >= 2 * 1024 * 1024) // 大于2m
 		{
 			BitmapFactory.Options option = new BitmapFactory.Options();
 			option.inSampleSize = 8;	// 8倍
 			bRet = BitmapFactory.decodeFile(strImagePath, option);
 		}
 		else
 		{
 			if (nFileSize >= 1 * 1024 * 1024 ) // 大于1M
 			{
 				BitmapFactory.Options option = new BitmapFactory.Options();
 				option.inSampleSize = 6;	// 6倍
 				bRet = BitmapFactory.decodeFile(strImagePath, option);
 			}
 			else
 			{
 				if (nFileSize >= 512 * 1024) // 大于512K
 				{
 					BitmapFactory.Options option = new BitmapFactory.Options();
 					option.inSampleSize = 4;	// 4倍
 					bRet = BitmapFactory.decodeFile(strImagePath, option);
 				}
 				else
 				{
 					bRet = BitmapFactory.decodeFile(strImagePath);
 				}
 			}
 		}

 		return bRet;
 	}
}
