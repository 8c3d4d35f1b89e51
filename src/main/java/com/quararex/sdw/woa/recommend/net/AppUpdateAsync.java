/*
 * Downloads one file from a URL into a fixed download directory in the background, shows a
 * horizontal progress dialog, and lets the user open the saved file as an Android package.
 * onPreExecute casts the context to an Activity to build the dialog, so the constructor must
 * receive an Activity. doInBackground passes the first parameter to downloadData, which copies the
 * body in 1 KB chunks and publishes a percentage after each chunk. onProgressUpdate thins those
 * updates before they reach the dialog. A static stop flag, shared by every instance, can end the
 * copy early, and installPackage relies on the filename that downloadData recorded.
 */
package com.quararex.sdw.woa.recommend.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.quararex.inote.lenovo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class AppUpdateAsync extends AsyncTask<Object, Integer, Integer>
{
    Context mcontext = null;
    /**
     * Counts consecutive even percentages; the dialog bar is only moved when this reaches exactly
     * 1.
     */
    int count = 0;
    private ProgressDialog mProgressDialog = null;

    /**
     * The trailing slash matters because the filename is appended directly to this path.
     */
    private String path = "/sdcard/download/";
    private String filename;
    private int fileSize;
    private int downLoadFileSize;

    /**
     * Static and volatile: one stopDownload call affects every running instance and stays set
     * until it is reset with false.
     */
    private static volatile boolean isStop = false;
    public AppUpdateAsync(Context context)
    {
        mcontext = context;
    }

    @Override
    protected void onPreExecute()
    {
        // Throws ClassCastException if the context is not an Activity.
        Activity activity = (Activity) mcontext;
        showProgressDialog(activity);
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Object... params)
    {
        // Null params, a missing first element and any download exception all end with a null
        // result instead of a byte count.
        if (null != params)
        {
            try
            {
                String strUrl = (String) params[0];
                return downloadData(strUrl);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return null;

    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        // Trace: 3 resets count to 0; 4 gives count 1, so the bar moves; a repeated 4 gives count
        // 2 and is skipped; 5 resets; 6 moves the bar again.
        int percent = values[0];
        if (0 == (percent % 2))
        {
            count++;
        }
        else
        {
            count = 0;
        }
        if (1 == count)
        {
            mProgressDialog.setProgress(percent);
        }
        // Reported once the downloaded byte count reaches the content length, normally on the last
        // chunk.
        if (100 == percent)
        {
            Toast.makeText(mcontext, mcontext.getString(R.string.rc_installavailable), Toast.LENGTH_SHORT).show();
        }
        super.onProgressUpdate(values);
    }

    private void showProgressDialog(final Activity activity)
    {
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setTitle(mcontext.getString(R.string.rc_versionupdate));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The first button opens the file through installPackage; the second finishes the host
        // activity.
        mProgressDialog.setButton(mcontext.getString(R.string.rc_installimmediate),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        installPackage();
                    }
                });
        mProgressDialog.setButton2(mcontext.getString(R.string.rc_installlateron),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        activity.finish();
                    }
                });
        mProgressDialog.show();
    }

    public int downloadData(String url) throws IOException
    {
        InputStream is = null;
        FileOutputStream fos = null;
        try
        {
            filename = url.substring(url.lastIndexOf("/") + 1);
            URL myURL = new URL(url); 
            URLConnection conn = myURL.openConnection();
            conn.connect();
            is = conn.getInputStream();
            fileSize = conn.getContentLength();
            // getContentLength returns -1 when the length is unknown; lengths of zero or less are
            // rejected because the percentage divides by fileSize.
            if (fileSize <= 0)
            {
                throw new RuntimeException(mcontext.getString(R.string.rc_unknowsize));
            }
            if (is == null)
            {
                throw new RuntimeException("stream is null");
            }
            File file = new File(path + filename);
            if(!file.exists())
            {
               file.createNewFile();
            }
            // FileOutputStream truncates any earlier content in the file.
            fos = new FileOutputStream(file);
            byte buf[] = new byte[1024];
            downLoadFileSize = 0;
            do
            {
                // When stopped, the loop exits normally and the partial file is kept, with no
                // error reported.
                if (isStop() == true)
                {
                    break;
                }
               
                int numread = is.read(buf);
                if (numread == -1)
                {
                    break;
                }
                fos.write(buf, 0, numread);
                downLoadFileSize += numread;
                // The long multiply keeps large files from overflowing int; for example, 512000 of
                // 1024000 bytes gives 50.
                int percent = (int) (downLoadFileSize * 100L / fileSize);
                publishProgress(percent);
            } while (true);

        } catch (Exception e)
        {
            e.printStackTrace();
            // Rethrown so that doInBackground returns null for a failed download.
            throw e;
        } finally
        {
            try
            {
                if (is != null)
                {
                    is.close();
                }
                if (fos != null)
                {
                    fos.close();
                }
            } catch (Exception ex)
            {
                // A close failure is only logged, so it never replaces the result or the exception
                // already in flight.
                Log.e("tag", "error: " + ex.getMessage(), ex);
            }
        }

        // This is the number of bytes written, which is less than fileSize if the download was
        // stopped.
        return downLoadFileSize;
    }

    public void installPackage()
    {
        String pkgname = path + filename;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The package-archive MIME type lets the system offer an installer for the file URI.
        intent.setDataAndType(Uri.fromFile(new File(pkgname)), "application/vnd.android.package-archive");
        mcontext.startActivity(intent);
    }

    public static void stopDownload(boolean flag)
    {
        isStop = flag;
    }

    public boolean isStop()
    {
        return isStop;
    }
}
