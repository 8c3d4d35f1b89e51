/*
 * Shows one recommended app's details and a download or update button, for the app named by the
 * "appid" and "appname" intent extras. onCreate looks the app up in DataCenter's in-memory list
 * and falls back to the database. fillView then fills the text fields, the icon and a screenshot
 * gallery fed by ImageAdapter. refreshDownloadBtn recomputes the install status and styles the
 * button, attaching the shared download listener only when the app can be downloaded or updated.
 * Download results come back through doCallBack, and processDownloadFile posts to uiHandler so the
 * install prompt, toasts and button refresh run on the main thread.
 */
package com.quararex.recommend.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.ui.MessageBox;
import com.quararex.lib.util.UIHelper;
import com.quararex.recommend.Const;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.stat.StatAgent;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.Settings;

import java.util.Map;

public class AppDetailActivity extends Activity implements ICallBack {
	private AppInfo mAppInfo = null;
	/**
	 * Static reference returned by getInstance. It is set in onCreate and cleared in onDestroy
	 * only while it still points at that instance, so an older detail screen being destroyed does
	 * not unregister a newer one that has already replaced it.
	 */
	private static AppDetailActivity mInstance = null;
	/**
	 * Built once in initView and shared by the first button setup and by refreshDownloadBtn, which
	 * reattaches or removes it as the install status changes.
	 */
	private View.OnClickListener mDownloadBtnOnClickListener;
    public static AppDetailActivity getInstance() {
		return mInstance;
    }

    /**
     * Supplies one ImageView per screenshot path to the Gallery. Each view is built fresh on every
     * getView call, and its image is loaded through UIHelper using the app image cache directory.
     */
    private class ImageAdapter extends BaseAdapter {

    	/**
    	 * Width in density-independent units; getView multiplies it by the screen density, so on a
    	 * screen with density 1.5 each item is 210 pixels wide.
    	 */
    	private final int WIDTH = 140; //每个图片的宽度
    	private float scale;

    	private String [] mPicturePaths;
    	private Context mContext;
    	
    	/**
    	 * Reads the display density once here, so getView can convert WIDTH to pixels without
    	 * looking it up for every item.
    	 */
    	ImageAdapter(Context context, String[] picturePaths)
    	{
    		mContext = context;
    		mPicturePaths = picturePaths;
    	    DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
    	    scale = dm.density;
    	}
    	
	    public int getCount() {
	        return mPicturePaths.length;
	    }
	
	    public Object getItem(int position) {
	        return mPicturePaths[position];
	    }
	
	    public long getItemId(int position) {
	        return position;
	    }
	
	    /**
	     * convertView is ignored, so each call creates a new ImageView. A null or empty path, such
	     * as the one produced by splitting an empty screenshot string, clears the drawable instead
	     * of starting a load and leaves a blank slot of the same size.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	ImageView pictureIv = new ImageView(mContext);
	    	String picturePath = mPicturePaths[position];
	    	if(picturePath != null && !"".equals(picturePath))
	    	{
	    		UIHelper.setImageView(mContext, pictureIv , "http://images.example" + picturePath, Settings.getAppImagePath(mContext));
	    	}
	    	else
	    	{
	    		pictureIv.setImageDrawable(null);
	    	}
	    	pictureIv.setAdjustViewBounds(true);
	    	pictureIv.setScaleType(ImageView.ScaleType.FIT_XY);
	    	// Fixed width and parent height; with FIT_XY the screenshot is stretched to fill that
	    	// box.
	    	pictureIv.setLayoutParams(new Gallery.LayoutParams((int)(WIDTH * scale) , Gallery.LayoutParams.FILL_PARENT));
	    	return pictureIv;
	    }
    }
    
	/**
	 * Exits early with finish() when the intent, its extras, either required extra or the
	 * DataCenter app list is missing. nBeginTime measures from just after the layout is set to the
	 * end of setup, and the three stat events are sent only when the app was found.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MiscUtil.getLayoutResIDByName(this , "sdw_recommend_soft_detail"));
		// Registered before any early exit, so onDestroy still clears it when the activity
		// finishes during setup.
		mInstance = this;
	    long nBeginTime = System.currentTimeMillis();    
		// initView runs before the intent checks, so the back and download buttons are wired even
		// when the activity then finishes.
		initView();
		Intent intent = getIntent();
		if(intent == null)
	    {
	    	finish();
	    	return;
	    }
	    else 
	    {
	    	Bundle extras = getIntent().getExtras();
	    	if(extras == null)
	    	{
	    		finish();
	        	return;
	    	}
	    }
	    
	    String strAppId = getIntent().getStringExtra("appid");
	    String strTitle = getIntent().getStringExtra("appname");
	    
	    if(strAppId == null || strTitle == null)
	    {
	    	finish();
	    	return;
	    }
	    
	    TextView mTitleTv = (TextView)this.findViewById(MiscUtil.getIdResIDByName(this , "titleNameView"));
        if(mTitleTv != null)
        {
        	mTitleTv.setText(strTitle);
        }
	    
        if(DataCenter.getInstance().listAppInfo == null)
        {
            finish();
            return;
        }
        
	    // The in-memory list is tried first. On a miss the record is read from the database and
	    // added to the list, then fetched again, so mAppInfo refers to the list's own entry.
	    mAppInfo = DataCenter.getInstance().listAppInfo.getAppInfo(strAppId);
	    if(mAppInfo == null)
	    {
	        DataCenter.getInstance().listAppInfo.addAppInfo(DataCenter.getInstance().getDB().getAppInfo(strAppId));
	        mAppInfo = DataCenter.getInstance().listAppInfo.getAppInfo(strAppId);
	    }
	    
		// fillView returns at once on null, so the layout keeps its default contents when the app
		// is found nowhere.
		fillView(mAppInfo);
		
		if(mAppInfo != null)
		{
		    StatAgent.onEvent("into_detailActivity");
		    StatAgent.onEvent("into_whichDetail", mAppInfo.appId);
		    StatAgent.onEvent("detail_loadtime", String.valueOf(System.currentTimeMillis() - nBeginTime));
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(mInstance == this)
			mInstance = null;
	}
	
	/**
	 * Wires the back button to finish() and builds the shared download listener. That listener
	 * queues a download through MiscUtil.addDownloadTask with this activity as the callback, so
	 * results arrive in doCallBack.
	 */
	private void initView() {
	    Button backbutton = (Button)this.findViewById(MiscUtil.getIdResIDByName(this , "back"));    
	    if(backbutton != null)
	    {
	        backbutton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	               finish();
	            }
	        });
	    }
	    
	    mDownloadBtnOnClickListener = new View.OnClickListener() {
	        public void onClick(View v) {
	        	if(mAppInfo != null)
	        	{
                    MiscUtil.addDownloadTask(mAppInfo, getApplicationContext(), AppDetailActivity.this);
                    StatAgent.onEvent("download_from_detail");
	        	}
	        }
	    };
	    
        Button downloadbutton = (Button)this.findViewById(MiscUtil.getIdResIDByName(this , "downloadButton"));
        downloadbutton.setOnClickListener(mDownloadBtnOnClickListener);
    }
	
	/**
	 * Fills each view only if the layout contains it, so a layout that lacks some of these IDs
	 * still works. It ends with refreshDownloadBtn and the gallery setup, which both depend on the
	 * app record.
	 */
	private void fillView(AppInfo appInfo){
        if(appInfo == null)
        {
        	return;
        }
		TextView appNameTV  = (TextView)this.findViewById(MiscUtil.getIdResIDByName(this , "appNameTextView"));
		if(appNameTV != null)
		{
			appNameTV.setText(appInfo.name);
		}
		
		TextView appauthorTV = (TextView)this.findViewById(MiscUtil.getIdResIDByName(this , "appauthorTextView"));
		if(appauthorTV != null)
		{
			appauthorTV.setText(appInfo.author); 
		}
		
		TextView appDownNumTV = (TextView)this.findViewById(MiscUtil.getIdResIDByName(this , "appDownNumTextView"));
		if(appDownNumTV != null)
		{
			appDownNumTV.setText("下载数量:"+appInfo.downloadNum);
		}
		
		TextView appDescTV = (TextView)this.findViewById(MiscUtil.getIdResIDByName(this , "appDescTextView"));
		if(appDescTV != null)
		{
			// Carriage returns and line feeds are removed without a replacement, so "a\r\nb"
			// becomes "ab" and the description shows as one run of text.
			String strDesc = appInfo.desc.replaceAll("\r","");
			strDesc = strDesc.replaceAll("\n","");			
			appDescTV.setText(strDesc);
		}
		
		TextView appCreateTimeTV = (TextView)this.findViewById(MiscUtil.getIdResIDByName(this , "appCreateTimeTextView"));
		if(appCreateTimeTV != null)
		{
			appCreateTimeTV.setText(appInfo.createTime);
		}
		
		TextView appVersionTV = (TextView)this.findViewById(MiscUtil.getIdResIDByName(this , "appVersionTextView"));
		if(appVersionTV != null)
		{
			appVersionTV.setText(appInfo.pkgVersionName);
		}
		
		TextView appSizeTV = (TextView)this.findViewById(MiscUtil.getIdResIDByName(this , "appSizeTextView"));
		if(appSizeTV != null)
		{
			appSizeTV.setText(appInfo.pkgSize);
		}
		
		TextView appLanguageTV = (TextView)this.findViewById(MiscUtil.getIdResIDByName(this , "appLanguageTextView"));
		if(appLanguageTV != null)
		{
			appLanguageTV.setText(appInfo.language);
		}
		ImageView conIV  = (ImageView)this.findViewById(MiscUtil.getIdResIDByName(this , "appIconImageView"));
	    // When no bitmap is held, a placeholder background is shown behind the icon while UIHelper
	    // loads the remote image.
	    if(appInfo.iconBitmap == null && conIV != null) 
    	{
    		conIV.setBackgroundResource(MiscUtil.getDrawableResIDByName(this , "sdw_recommend_icon_backimg")); 
    	}
	    
	    if(conIV != null)
	    {
    		UIHelper.setImageView(getApplicationContext(), conIV, "http://images.example" + appInfo.iconUrl, Settings.getAppImagePath(getApplicationContext()));
	    }
		
	    refreshDownloadBtn();
		
		Gallery gallery = (Gallery) findViewById(MiscUtil.getIdResIDByName(this , "gallery"));
		if(gallery != null)
		{
			// String.split drops trailing empty pieces, so "a.png;b.png;" yields two paths. An
			// empty string yields one empty path, which ImageAdapter shows as a blank slot.
			String[] pathArray = appInfo.screenShotUrl.split(";");
			gallery.setAdapter(new ImageAdapter(this, pathArray));
			// Starts on the middle screenshot: with 5 paths index 2 is selected, and with 4 paths
			// index 2 as well.
			gallery.setSelection(pathArray.length / 2);
		}
	}
	/**
	 * Public so other code can refresh the button; uiHandler's message 3 also calls it. Three
	 * statuses each get their own background, text colour and label, and any other status leaves
	 * the look unchanged. Only the uninstalled and updatable states keep the download listener, so
	 * in every other state clicks do nothing.
	 */
	public void refreshDownloadBtn() {

        if(mAppInfo == null)
        {
        	return;
        }
        
        // The status is refreshed before it is read.
        mAppInfo.setInstallStatus(this);
        int installStatus = mAppInfo.installStatus;
        Button downloadBtn  = (Button)this.findViewById(MiscUtil.getIdResIDByName(this , "downloadButton"));
        if(downloadBtn != null)
        {
	        if (installStatus == AppInfo.INSTALL_STATUS_UNINSTALL) {
	        	downloadBtn.setBackgroundResource(MiscUtil.getDrawableResIDByName(this , "sdw_recommend_btn_download_style"));
	        	downloadBtn.setTextColor(Const.DOWNLOAD_TEXT_COLOR);
	        	downloadBtn.setText(MiscUtil.getStringResIDByName(this , "rc_download"));
	        } 
	        else if (installStatus == AppInfo.INSTALL_STATUS_INSTALLED ) {
	        	downloadBtn.setBackgroundResource(MiscUtil.getDrawableResIDByName(this , "sdw_recommend_btn_background_gray_normal"));
	        	downloadBtn.setTextColor(Const.INSTALLED_TEXT_COLOR);
	        	downloadBtn.setText(MiscUtil.getStringResIDByName(this , "rc_installed"));
	        	
	        } 
	        else if (installStatus == AppInfo.INSTALL_STATUS_UNUPDATE) {
	        	downloadBtn.setBackgroundResource(MiscUtil.getDrawableResIDByName(this , "sdw_recommend_btn_update_style"));
	        	downloadBtn.setTextColor(Const.DOWNLOAD_TEXT_COLOR);
	        	downloadBtn.setText(MiscUtil.getStringResIDByName(this , "rc_update"));
	        }
	        
	        // Clearing the listener stops an installed app from being downloaded again from this
	        // screen.
	        if(installStatus != AppInfo.INSTALL_STATUS_UNINSTALL && installStatus != AppInfo.INSTALL_STATUS_UNUPDATE)
	        {
	        	downloadBtn.setOnClickListener(null);
	        }
	        else
	        {
	        	downloadBtn.setOnClickListener(mDownloadBtnOnClickListener);
	        }
        }
	}
	
    /**
     * Created while the activity is being constructed, so it handles messages on the main thread's
     * Looper. Message 0 installs the APK at the path in obj, 1 and 2 show toasts, 3 refreshes the
     * download button, and any other code is ignored.
     */
    Handler uiHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            String strApkPath = null;
            switch (msg.what) {
            case 0:
                strApkPath = (String)msg.obj;
                MiscUtil.installApk(AppDetailActivity.this , AppDetailActivity.this, strApkPath, false);
                break;
            case 1:
                MessageBox.showToast(AppDetailActivity.this
                        .getApplicationContext(), "网络连接异常，下载失败");
                break;
            case 2:
                MessageBox.showToast(AppDetailActivity.this
                        .getApplicationContext(), "开始下载");
                break;
            case 3:
                refreshDownloadBtn();
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Handles results whose errcode is not 1. A code of 110 posts the local APK path for
     * installation and records a direct-install stat, then falls through to post the refresh
     * message. Any other such code marks the matching download entry, if one is found, posts the
     * failure toast and returns without a refresh. A code of 1 only posts the refresh.
     */
    private void processDownloadFile(Map<String, Object> mapData)
    {
        Integer nError = (Integer)mapData.get("errcode");

        if(nError == null || nError != 1)
        {
            if(nError == 110)   // used local apk
            {
                Message message = new Message();
                message.what = 0;
                message.obj = mapData.get("path");
                uiHandler.sendMessage(message);
                
                // The stat event depends on the status last computed by refreshDownloadBtn.
                if(mAppInfo.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL)
                {
                    StatAgent.onEvent("download_install_direct", mAppInfo.appId);
                }
                else if(mAppInfo.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE)
                {
                    StatAgent.onEvent("update_install_direct", mAppInfo.appId);
                }
            }
            else
            {
                // The result's appkey is the key into DataCenter's download list.
                String strAppKey = (String)mapData.get("appkey");
                
                DownloadInfo dInfo = DataCenter.getInstance().listDownload.getDownloadInfo(strAppKey);
                
                if(dInfo != null)
                {
                    dInfo.nStatus = 3;
                    Message message = new Message();
                    message.what = 1;
                    uiHandler.sendMessage(message);
                }
                return;
            }
        }

        Message messagerefresh = new Message();
        messagerefresh.what = 3;
        uiHandler.sendMessage(messagerefresh);
    }
    
	/**
	 * Receives task results keyed by "tasktype", "errcode", "path" and "appkey", and ignores a
	 * result without a tasktype. With errcode 1, task 104 installs straight from the given path,
	 * while task 107 only logs an empty path. On failure only task 104 is handled: 110 goes to
	 * processDownloadFile, and anything else shows a failure toast that names the app when
	 * DataCenter knows it.
	 */
	public void doCallBack(Map<String,Object> mapData) {
        Integer msgType = (Integer)mapData.get("tasktype");
		if(msgType == null)
			return;
		
        Integer nError = (Integer)mapData.get("errcode");
        
        // nError is tested for null before unboxing, because an absent errcode would otherwise
        // throw here.
        if(nError != null && nError == 1)
        {
        	if(msgType == 104) //download apk
        	{
               String strPath = (String)mapData.get("path");
               // A blank path such as "  " trims to empty and is logged instead of being passed to
               // the installer.
               if(strPath != null && !strPath.trim().equalsIgnoreCase(""))
               {
            	   MiscUtil.installApk(this , this, strPath, false);
               }
               else
               {
            	   Log.d(Const.Tag , "invalid download path");
               }
        	}
        	else if(msgType == 107) //download file
        	{
                String strPath = (String)mapData.get("path");
                if(strPath == null || strPath.trim().equalsIgnoreCase(""))
                {
                   Log.d(Const.Tag , "invalid download path");
                }
        	}
        }
        else
        {
        	if(msgType == 104) //download apk
        	{
                if(nError != null && nError == 110)   // used local apk
                {
                    processDownloadFile(mapData);
                }
                else
                {                
                    String strAppId = (String)mapData.get("appkey");       
                    if(strAppId != null)
                    {
                        // When the app and its name are known, the named toast is shown and the
                        // method returns; otherwise the generic toast below is used.
                        AppInfo info = DataCenter.getInstance().getAppInfoList().getAppInfo(strAppId);
                        if(info != null && info.name != null)
                        {
                            MessageBox.showToast(this , info.name + "下载失败，请稍后重试");
                        	return;
                        }
                    }
                    
                    MessageBox.showToast(this , "下载失败，请稍后重试");                 
                }
        	}
        }
	}
}
