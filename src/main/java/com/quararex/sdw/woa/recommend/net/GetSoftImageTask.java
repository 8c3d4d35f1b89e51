/*
 * Loads a Drawable from a URL in the background and hands it to an image callback on the main
 * thread. doInBackground expects params[0] to be an AsyncImageLoader.ImageCallback and params[1]
 * to be the URL string. It stores the callback and returns what loadImageFromUrl decodes, which is
 * null on any failure.
 */
package com.quararex.sdw.woa.recommend.net;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

public class GetSoftImageTask extends AsyncTask<Object, Object, Object> {
        private AsyncImageLoader.ImageCallback callback;
        Bitmap bitmap;
        
        public GetSoftImageTask(Activity context, int tag) {
        }

        @Override
        protected Drawable doInBackground(Object... params) {
                callback = (AsyncImageLoader.ImageCallback)params[0];
                String imageUrl = (String)params[1];
                return loadImageFromUrl(imageUrl);
        }
       
    public Drawable loadImageFromUrl(String url)
    {
        URL imageUrl;
        InputStream is = null;
        Drawable drawable = null;     
        try
        {
            imageUrl = new URL(url);
            is = (InputStream) imageUrl.getContent();
            drawable = Drawable.createFromStream(is, "src");
            is.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (OutOfMemoryError e)
        {
            // Running out of memory while decoding is swallowed; a GC is requested and null is
            // returned.
            System.gc();
        }
            return drawable;
    }
       
        @Override
        protected void onCancelled() {
            if (bitmap != null)
            {
                bitmap.recycle();
            }
                // onCancelled runs instead of onPostExecute, and clearing the callback means a
                // cancelled load never reports.
                callback = null;
                System.gc();
                super.onCancelled();
        }
        
        @Override
        protected void onPostExecute(Object result) {
                Drawable drawable = (Drawable) result;
                // The callback receives null when loading failed, and the URL argument is always
                // an empty string.
                callback.imageLoaded(drawable, "");
        }
       
}
