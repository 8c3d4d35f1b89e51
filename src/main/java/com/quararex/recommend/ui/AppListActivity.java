/*
 * Lists recommended apps and opens AppDetailActivity for a tapped row. onCreate starts the
 * AppManager cache, log, upload and notification jobs and registers PackageInfoReceiver. It then
 * fills the list from DataCenter's in-memory list, or else from the database, or else by queuing a
 * GetAppListTask when updateAppListCache returned false. Results of list and APK tasks arrive in
 * doCallBack, which refreshes the list, shows errors, or hands local-APK installs to
 * processDownloadFile and uiHandler. bHasCached makes the load-time statistic go out at most once
 * per instance.
 */
package com.quararex.recommend.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.http.TaskManager;
import com.quararex.lib.ui.MessageBox;
import com.quararex.recommend.AppManager;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.listview.AppListAdapter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.receiver.PackageInfoReceiver;
import com.quararex.recommend.stat.StatAgent;
import com.quararex.recommend.task.GetAppListTask;
import com.quararex.recommend.util.MiscUtil;

import java.util.Map;

public class AppListActivity extends Activity implements ICallBack , AdapterView.OnItemClickListener {
	private ListView mAppListView = null;
	private View mLoadingView;
	/**
	 * The list that the adapter rows and onItemClick read. refreshListView and onCreate's database
	 * path replace it from DataCenter.
	 */
	private AppInfoList mAppInfoList = null;
	private AppListAdapter mAppListAdapter = null;
	/**
	 * Set in onCreate just after the layout, as the start point of the "list_loadtime" statistic.
	 */
	private long nBeginTime = 0;
	/**
	 * Once true, refreshListView stops sending the load-time and success stats. The in-memory path
	 * in onCreate sets it before any stat is sent, so that path sends none.
	 */
	private boolean bHasCached = false;
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at that instance.
	 */
	private static AppListActivity mInstance = null;
    public static AppListActivity getInstance() {
		return mInstance;
    }

    /**
     * The loading view starts visible and the list hidden; whichever loader first finds a
     * non-empty list swaps them.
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
        
        mLoadingView = this.findViewById(MiscUtil.getIdResIDByName(this , "loading"));
        if(mLoadingView != null)
        {
            mLoadingView.setVisibility(View.VISIBLE);
        }
        
        mAppListView = (ListView)this.findViewById(MiscUtil.getIdResIDByName(this, "app_list"));
        // The adapter is created even when the layout has no list view, because refreshListView
        // calls setAppList on it without a null check.
        mAppListAdapter = new AppListAdapter(getApplicationContext() , this);
        if(mAppListView != null)
        {
            mAppListView.setAdapter(mAppListAdapter);
            mAppListView.setVisibility(View.GONE);
            mAppListView.setOnItemClickListener(this);
        }
        
    }

	/**
	 * bUpdate is captured from updateAppListCache. The network fetch at the end is queued only
	 * when bUpdate is false and no list was found in memory or in the database.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MiscUtil.getLayoutResIDByName(this , "sdw_recommend_list"));
		nBeginTime = System.currentTimeMillis();    
		mInstance = this;
		initView();
		
		Context appContext = DataCenter.getInstance().getApplicationContext();		
		boolean bUpdate = AppManager.updateAppListCache(appContext, this);
		AppManager.updateAppNameCache(appContext, this);
		AppManager.uploadActionLog(appContext, this);
        AppManager.uploadAppInfo(appContext, this);
        AppManager.checkNotify(appContext, this);	
		
		// Registered here and unregistered in onDestroy with the same arguments.
		PackageInfoReceiver.registerReceiver(this, null);
		
		StatAgent.onEvent("into_listActivity");
				
	    AppInfoList listAppInfo = DataCenter.getInstance().listAppInfo;

        // In-memory path: bHasCached is set first, so refreshListView shows the list without
        // sending load-time stats.
        if(listAppInfo != null && listAppInfo.getSize() > 0)
        {
            bHasCached = true;
            refreshListView();
        }
	    else
		{ 
	    	// Database path: the list is loaded into DataCenter and then read back. If it is still
	    	// empty and bUpdate is false, GetAppListTask is queued with this activity as the
	    	// callback, so its result comes back through doCallBack.
	    	DataCenter.getInstance().loadAppInfoListFromDB();
			mAppInfoList = DataCenter.getInstance().getAppInfoList();
			if (mAppInfoList != null && mAppInfoList.getSize() > 0) {
				loadCacheListView(); 	
			} else {
				if(!bUpdate)
				{
			    	GetAppListTask getAppListTask = new GetAppListTask(appContext , this);
			    	Bundle params = MiscUtil.getAppListParams(appContext);
                    TaskManager.addTask(getAppListTask, params,  true);
				}
			}	
		} 	
	}
	
	/**
	 * Clears mInstance only if this is still the registered instance, unregisters the package
	 * receiver and requests a garbage collection.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if(mInstance == this)
			mInstance = null;		
		PackageInfoReceiver.unregisterReceiver(this, null);
		System.gc();
	}
	
	/**
	 * Called only on onCreate's database path. Unlike refreshListView it sends "list_loadtime" but
	 * not "open_listSuccess", and it does nothing for an empty list.
	 */
	private void loadCacheListView(){
        if (mAppInfoList != null && mAppInfoList.getSize() > 0) {
            if(this.mLoadingView != null)
            {
                this.mLoadingView.setVisibility(View.GONE);
            }
            
            if(this.mAppListView != null)
            {
                this.mAppListView.setVisibility(View.VISIBLE);
                this.mAppListAdapter.setAppList(mAppInfoList);
            }
            bHasCached = true;
            StatAgent.onEvent("list_loadtime",
                    String.valueOf(System.currentTimeMillis() - nBeginTime));
        }
	}
	
	/**
	 * Rereads the list from DataCenter, so it shows whatever was last stored there. setAdapter is
	 * called again after setAppList, which rebinds the list view. When the list is empty the
	 * loading view stays, yet the stats are still sent and bHasCached is still set on the first
	 * call.
	 */
	public void refreshListView(){
        mAppInfoList = DataCenter.getInstance().getAppInfoList();
		if(mAppInfoList != null && mAppInfoList.getSize() > 0)
		{
            if(this.mLoadingView != null)
            {
                mLoadingView.setVisibility(View.GONE);
            }
            
            this.mAppListAdapter.setAppList(mAppInfoList);
            if(this.mAppListView != null)
            {
                mAppListView.setAdapter(this.mAppListAdapter);    
                this.mAppListView.setVisibility(View.VISIBLE);
            }
			
		} 
		
        if(!bHasCached)
        {
            StatAgent.onEvent("list_loadtime",
                    String.valueOf(System.currentTimeMillis() - nBeginTime));
            StatAgent.onEvent("open_listSuccess");
            bHasCached = true;
        }
	}
	
    /**
     * Uses the same message codes as the detail screen's handler, but code 3 only calls
     * notifyDataSetChanged, so the rows redraw from the current data.
     */
    Handler uiHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            String strPath = null;
            switch (msg.what) {
            case 0:
                strPath = (String)msg.obj;
                MiscUtil.installApk(AppListActivity.this, AppListActivity.this, strPath, false);
                break;
            case 1:
                MessageBox.showToast(AppListActivity.this
                        .getApplicationContext(), "网络连接异常，下载失败");
                break;
            case 2:
                MessageBox.showToast(AppListActivity.this
                        .getApplicationContext(), "开始下载");
                break;
            case 3:
                mAppListAdapter.notifyDataSetChanged();
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * Unlike the detail screen, no single app is open here, so the app for the stat is looked up
     * by the result's appkey in DataCenter's list. Failures other than 110 mark the download entry
     * and post the toast without refreshing.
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
                
                String strAppId = (String)mapData.get("appkey");
                if(strAppId != null)
                {
                    AppInfo appInfo = DataCenter.getInstance().listAppInfo.getAppInfo(strAppId);
                    if(appInfo != null)
                    {
                        if(appInfo.installStatus == AppInfo.INSTALL_STATUS_UNINSTALL)
                        {
                            StatAgent.onEvent("download_install_direct", appInfo.appId);
                        }
                        else if(appInfo.installStatus == AppInfo.INSTALL_STATUS_UNUPDATE)
                        {
                            StatAgent.onEvent("update_install_direct", appInfo.appId);
                        }
                    }
                }
            }
            else
            {
                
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
	 * With errcode 1, task 104 installs the downloaded APK and task 102 refreshes the list. On
	 * failure, task 104 goes to processDownloadFile for code 110 and shows a toast otherwise. A
	 * failed task 102 puts an error text in the loading view and sends "open_listFailed". Other
	 * task types are ignored.
	 */
	public void doCallBack(Map<String,Object> mapData) {
        Integer msgType = (Integer)mapData.get("tasktype");
		if(msgType == null)
			return;
		
        Integer nError = (Integer)mapData.get("errcode");
        
        if(nError != null && nError == 1)
        {
        	if(msgType == 104) //download apk
        	{
               String strPath = (String)mapData.get("path");
               if(strPath != null && !strPath.trim().equalsIgnoreCase(""))
               {
            	   MiscUtil.installApk(this, this , strPath, false);
               }
        	}
        	else if(msgType == 102) //download applist
        	{
               refreshListView();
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
            else if(msgType == 102) //download applist
            {
                 TextView loadingTx = (TextView)(this.findViewById(MiscUtil.getIdResIDByName(this , "loadingTextView")));
                 if(loadingTx != null)
                 {
                     // A missing errcode is looked up as 200 in HttpUtil.getErrorDesc.
                     loadingTx.setText(HttpUtil.getErrorDesc(nError == null ? 200 : nError));
                 }
                 StatAgent.onEvent("open_listFailed");
            }
                       
        }
	}
    /**
     * With 10 apps, positions 0 to 9 open a detail screen and position 10 or more returns. Both
     * extras are required, because AppDetailActivity.onCreate finishes when either is missing.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (position > this.mAppInfoList.getSize() - 1){
            return;
        }
        AppInfo appInfo = this.mAppInfoList.getAt(position);
        if (appInfo != null) {
            Intent intent = new Intent(this, AppDetailActivity.class);
            intent.putExtra("appid", appInfo.appId);
            intent.putExtra("appname", appInfo.name);
            startActivity(intent);
        }
    }

}
