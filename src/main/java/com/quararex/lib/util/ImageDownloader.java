/*
 * Loads images by URL through three tiers. The first is an in-memory map of soft references, the
 * second is files in a cache directory named by the MD5 of the URL, and the last is a background
 * download. loadImage returns a bitmap at once when memory or disk has it. Otherwise it starts at
 * most one AsyncTask per file name, tracked in loadingTask, returns null, and later hands the
 * result to the Callback.
 */
package com.quararex.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ImageDownloader {
	/**
	 * Keyed by cache file name. Soft references let the VM reclaim bitmaps under memory pressure;
	 * get then returns null and the disk copy is tried next.
	 */
	private static ConcurrentMap<String, SoftReference<Bitmap>> bmpCache 
	   = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	/**
	 * File names with a download in progress; added on the calling thread and removed in
	 * onPostExecute.
	 */
	private static List<String>	loadingTask = new ArrayList<String>();
	
	public static Bitmap loadImage(final Context context, final String strImageUrl, 
			final String strCacheDir, final Callback callback) {

		Bitmap bitmap = null;
		// The same URL always maps to the same name, which serves as the file name, the memory key
		// and the loading-task key.
		final String strFileName = MD5Helper.getStringMD5(strImageUrl) + ".png"; 
		
		if (bmpCache.containsKey(strFileName)) {
			SoftReference<Bitmap> smap = bmpCache.get(strFileName);
			bitmap = smap.get();

			if (bitmap != null)
				return bitmap;
		}

		if (FileHelper.judgeFileExist(context, strCacheDir, strFileName)) {
			bitmap = loadBitmapFromSD(context, strCacheDir, strFileName);

			if (bitmap != null) {
				bmpCache.put(strFileName, new SoftReference<Bitmap>(bitmap));
				return bitmap;
			}
		}
		
		
		// A download for this file is already running, so null is returned without starting a
		// second task; only the first caller's callback gets the result.
		if(loadingTask.contains(strFileName))
		{
			return bitmap;
		}
		
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
		
		// With no active network, nothing is queued and null is returned.
		if(ni==null)
			return bitmap;
		
		loadingTask.add(strFileName);
		
		AsyncTask<String, Integer, Bitmap> asyncLoadImageTask = new AsyncTask<String, Integer, Bitmap>() {

			@Override
			protected Bitmap doInBackground(String... params) {
				Bitmap bmp;

				// With external storage mounted, the image is saved to the cache directory so
				// later calls find it on disk. Otherwise it is decoded from the stream and kept
				// only in memory.
				if (Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED)) {
					bmp = downloadImageToSD(context, strImageUrl, strCacheDir, strFileName);
				} else {
					bmp = downloadBitmap(context, strImageUrl);
				}

				if (bmp != null) {
					bmpCache.put(strFileName, new SoftReference<Bitmap>(bmp));
				}

				return bmp;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (callback!=null) {
					callback.imageLoaded(result, strImageUrl);
				}
				
				// Removed after the callback whether or not the download succeeded, so a failed
				// URL is tried again on the next call.
				loadingTask.remove(strFileName);
			}
		};

		asyncLoadImageTask.execute();
		return bitmap;
	}

	private static Bitmap downloadImageToSD(Context context, String imageUrl,
			String path, String fileName) {
		URL url = null;
		BufferedOutputStream out = null;
		BufferedInputStream in = null;

		try {
			url = new URL(imageUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			in = new BufferedInputStream(conn.getInputStream());
			out = new BufferedOutputStream(new FileOutputStream(new File(path,
					fileName)));
			// Copies in 1 KB chunks until read returns -1 at the end of the stream.
			byte[] buffer = new byte[1024];
			int length = 0;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			conn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		FileInputStream fin = null;

		try {

			// The saved file is decoded only after both streams are closed, so the bitmap returned
			// matches what later loads from disk.
			fin = new FileInputStream(new File(path, fileName));
			return loadBitmap(context, fin);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	private static Bitmap downloadBitmap(Context context, String imageUrl) {
		URL url = null;
		InputStream in = null;

		try {
			url = new URL(imageUrl);
			in = url.openStream();
			return loadBitmap(context, in);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	private static Bitmap loadBitmap(Context context, InputStream in) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha. For example, a 100x100
		// image takes 20000 bytes rather than 40000.
		op.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeStream(in, null, op);
	}

	private static Bitmap loadBitmapFromSD(Context context, String path,
			String fileName) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(new File(path, fileName));
			return loadBitmap(context, in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public interface Callback {
		public void imageLoaded(Bitmap bitmap, String imageUrl);
	}

}
