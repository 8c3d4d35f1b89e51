/*
 * Shows the shared download list from DataCenter and lets the user pause, continue, restart,
 * install or delete each entry. Taps and context-menu choices are routed by the entry's nStatus
 * value (0, 1, 2 or 3) to helpers that start or cancel tasks through TaskManager and update the
 * list and database. Every change ends by sending message 0 to uiHandler, which refreshes the
 * adapter. A self-reposting Runnable also refreshes the adapter every two seconds. Results from
 * download tasks come back through the ICallBack method and processDownloadApkFile.
 */
package com.quararex.recommend.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.http.TaskManager;
import com.quararex.lib.task.BaseAsyncTask;
import com.quararex.recommend.Const;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.listview.DownloadItemListAdapter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.task.DownloadAppFileTask;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class DownloadActivity extends Activity implements ICallBack,AdapterView.OnItemClickListener
{
	/**
	 * Item ids for the context menu; onContextItemSelected dispatches on them. MENU_ID_PAUSE is
	 * not added by onCreateContextMenu.
	 */
	static final int MENU_ID_PAUSE = 1;
	static final int MENU_ID_CANCEL = 2;
	static final int MENU_ID_CONTINUE = 3;
	static final int MENU_ID_DELETE_DOWNLOAD = 4;
	static final int MENU_ID_REDOWNLOAD = 5;
	static final int MENU_ID_INSTALL = 6;

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at the closing activity,
	 * so an older instance cannot clear a newer one.
	 */
	private static DownloadActivity mInstance = null;
	private ListView downloadListView = null;
	private DownloadItemListAdapter downloadAdapter = null;
	
	public static DownloadActivity getInstance()
	{
		return mInstance;
	}

	/**
	 * Message 0 makes the adapter redraw from the shared list. It runs on the handler's thread, so
	 * callers only need to send a message.
	 */
	Handler uiHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
					case 0:
					{
						if(downloadAdapter!=null)
						{
							downloadAdapter.notifyDataSetChanged();
						}
					}
					default:
						break;	
				}
				super.handleMessage(msg);
			}
		}; 
		/**
		 * 刷新列表
		 */
		private Runnable refreshTask = new Runnable(){
			// Sends a refresh and then reposts itself every 2000 ms. The loop stops only when
			// onDestroy removes the callbacks.
			public void run(){
				uiHandler.sendEmptyMessage(0);
				uiHandler.postDelayed(this, 2000);
			}
		};

	View.OnClickListener closeBtnClickListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		};
	
	/**
	 * Switches between the list layout and the empty-state layout. Either view may be missing from
	 * the layout, so each one is null-checked.
	 */
	private void showListViewLayout(boolean bShow)
	{
			LinearLayout listViewLayout= (LinearLayout)this.findViewById(MiscUtil.getIdResIDByName(this, "layout_listview"));
			LinearLayout noRecordLayout = (LinearLayout)this.findViewById(MiscUtil.getIdResIDByName(this, "layout_norecord"));
			
			if(bShow)
			{
				if(listViewLayout!=null)
				{
					listViewLayout.setVisibility(View.VISIBLE);
				}
				if(noRecordLayout!=null)
				{
					noRecordLayout.setVisibility(View.GONE);
				}
			}
			else
			{
				if(listViewLayout!=null)
				{
					listViewLayout.setVisibility(View.GONE);
				}
				if(noRecordLayout!=null)
				{
					noRecordLayout.setVisibility(View.VISIBLE);
				}
			}
	}
	
	/**
	 * Public hook that lets other code ask for a refresh. It does nothing until onCreate has built
	 * the adapter.
	 */
	public void onAdapterChange()
	{
		if(downloadAdapter!=null)
		{
			uiHandler.sendEmptyMessage(0);
		}
	}
	/**
	 * Builds the adapter over the list array held by DataCenter. The two-second refresh loop
	 * starts only if the list view was found.
	 */
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MiscUtil.getLayoutResIDByName(this, "sdw_recommend_download_list"));
		// Set before the list view lookup, so getInstance returns this activity even when onCreate
		// returns early.
		mInstance = this;
		
		downloadListView = (ListView)findViewById(MiscUtil.getIdResIDByName(this, "download_list"));
		
		if(downloadListView==null)
		{
			showListViewLayout(false);
			return;
		}
		
		ArrayList<DownloadInfo> downloadItemList = DataCenter.getInstance().listDownload.getListArrayData();
		
		downloadAdapter = new DownloadItemListAdapter(this);
		downloadAdapter.setDownloadList(downloadItemList);
		downloadListView.setAdapter(downloadAdapter);
		downloadListView.setOnItemClickListener(this);
		registerForContextMenu(downloadListView);
		
		if(downloadItemList==null || downloadItemList.size()==0)
		{
			showListViewLayout(false);
		}
		else
		{
			showListViewLayout(true);
		}
		// 返回按钮
		Button btnBack = (Button)findViewById(MiscUtil.getIdResIDByName(this, "back"));
		if(btnBack!=null)
		{
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
				
			});
		}
		/**
		 * 两秒钟刷新
		 */
		uiHandler.postDelayed(refreshTask, 2000);
		
	}		
	
    
    protected void onDestroy()
	{
		super.onDestroy();
		uiHandler.removeCallbacks(refreshTask);
		if(mInstance==this)
		{
			mInstance = null;
		}
	}
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
       AdapterView.AdapterContextMenuInfo info;
        try {
             info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(Const.Tag, "bad menuInfo", e);
            return;
        }
       
		// Entries with nStatus 0 get cancel and delete, 1 or 3 get continue, redownload and
		// delete, and 2 gets install and delete. Any other status gets an empty menu.
		DownloadInfo dInfo = (DownloadInfo)downloadListView.getAdapter().getItem(info.position);
		if(dInfo!=null)
		{
			if(dInfo.nStatus==0)
			{
				menu.add(0, MENU_ID_CANCEL, 0, "暂停下载");
				menu.add(0, MENU_ID_DELETE_DOWNLOAD, 0, "删除该软件");
			}
			else if(dInfo.nStatus==3 || dInfo.nStatus==1) 
			{
				menu.add(0, MENU_ID_CONTINUE, 0, "继续下载");
				menu.add(0, MENU_ID_REDOWNLOAD, 0, "重新下载");
				menu.add(0, MENU_ID_DELETE_DOWNLOAD, 0, "删除该软件");
			}
			else if(dInfo.nStatus==2)
			{
				menu.add(0, MENU_ID_INSTALL, 0, "安装软件");
				menu.add(0, MENU_ID_DELETE_DOWNLOAD, 0, "删除该软件");
			}
		}
	}
	public boolean onContextItemSelected(MenuItem item) 
	{
		
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// Takes the row id rather than the position as the adapter index.
		long nIndex = menuInfo.id;
		DownloadInfo info = downloadAdapter.getItem((int)nIndex);
		if(info==null)
		{
			return false;
		}
		
		switch(item.getItemId())
        {
			case MENU_ID_CONTINUE:
			{
				continueDownloading(info);
				break;
			}
			case MENU_ID_REDOWNLOAD:
			{
				reDownloading(info);
				break;
			}
			case MENU_ID_CANCEL:
			{
				cancelDownloading(info);
				break;
			}
			case MENU_ID_DELETE_DOWNLOAD:
			{
				deleteDownload(info);
				break;
			}
			case MENU_ID_INSTALL:
			{
				installDownload(info.strLocalPath);
				break;
			}
			default:
			{
				break;
			}
		}
		
        return true;
    }
	
	/**
	 * Does nothing unless DataCenter still has an AppInfo for the app key. Otherwise it builds a
	 * task with continue set to true and resumes it under the entry's existing cookie.
	 */
	private void continueDownloading(DownloadInfo dInfo)
	{
		if(dInfo!=null)
		{
			AppInfo appInfo = DataCenter.getInstance().getAppInfoList().getAppInfo(dInfo.strAppKey);
			if(appInfo!=null)
			{
				// 开始下载...						
				DownloadAppFileTask downloadTask = new DownloadAppFileTask(DataCenter.getInstance().getApplicationContext(),this);
                downloadTask.setUrl(dInfo.strFileUrl);
                downloadTask.setSavePath(Settings.getAppDownloadPath(this));
                downloadTask.setContinue(true);
				downloadTask.setAppKey(dInfo.strAppKey, dInfo.strFileTitle);
				downloadTask.setAppBitmap(dInfo.bitmap);
				TaskManager.continueTask(dInfo.nCookie, downloadTask, null, false);
				// Marks the entry as status 0 straight away, so the next refresh shows it as
				// running before any task callback arrives.
				dInfo.nStatus = 0;
				uiHandler.sendEmptyMessage(0);
							
				Log.d(Const.Tag, "Continue Download URL:");
				Log.d(Const.Tag, dInfo.strFileUrl);

			}
		}
	}
	
	/**
	 * Starts the download again from scratch. It clears the notification whose id is the old
	 * cookie and drops the entry from the shared list. It then queues a new task with continue set
	 * to false.
	 */
	private void reDownloading(DownloadInfo dInfo)
	{
		if(dInfo!=null)
		{
			AppInfo appInfo = DataCenter.getInstance().getAppInfoList().getAppInfo(dInfo.strAppKey);
			if(appInfo!=null)
			{
				NotificationManager updateNotificationManager= (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				updateNotificationManager.cancel(dInfo.nCookie);
				
				DownloadInfoList listDownload = DataCenter.getInstance().listDownload;
				listDownload.deleteDownloadInfo(dInfo.strAppKey);
				
				// 开始下载...						
				DownloadAppFileTask downloadTask = new DownloadAppFileTask(DataCenter.getInstance().getApplicationContext(),this);
                downloadTask.setUrl(dInfo.strFileUrl);
                downloadTask.setSavePath(Settings.getAppDownloadPath(this));
                downloadTask.setContinue(false);
				downloadTask.setAppKey(dInfo.strAppKey, dInfo.strFileTitle);
				downloadTask.setAppBitmap(dInfo.bitmap);
				TaskManager.addTask(downloadTask,null,false);
				
				dInfo.nStatus = 0;	
				uiHandler.sendEmptyMessage(0);
				
				Log.d(Const.Tag, "ReDownload URL:");
				Log.d(Const.Tag, dInfo.strFileUrl);

			}
		}
	}
	
	/**
	 * The status changes to 1 only when TaskManager still holds a task for the cookie. The entry
	 * is written to the database in either case.
	 */
	private void cancelDownloading(DownloadInfo dInfo)
	{
		if(dInfo!=null)
		{
			BaseAsyncTask httpAsync = TaskManager.getInstance().getTask(dInfo.nCookie);
			if(httpAsync!=null)
			{
				httpAsync.cancelTask();
				dInfo.nStatus = 1;	
				uiHandler.sendEmptyMessage(0);
			}
			DataCenter.getInstance().getDB().addDownloadInfo(dInfo);
		}
	}
	
	private void installDownload(String strApkPath)
	{
		if(strApkPath!=null)
		{
			MiscUtil.installApk(this, this, strApkPath);
		}
		
	}
	/**
	 * Tries a normal delete and falls back to deleteOnExit if that throws. The finally block
	 * throws whenever the file still exists. A file that was already missing passes without an
	 * error.
	 */
	private void FroceDelete(File _file) throws Exception
	{
		try 
		{
			_file.delete();
		} catch (Exception e) 
		{
			_file.deleteOnExit();
		}
		finally
		{
			if (_file.exists()) 
			{
				throw new Exception("delete failed");
			}
		}
	}
	/**
	 * Order matters here: the task is cancelled first, then the file is removed. If the file
	 * cannot be deleted, the method returns before the list, database and notification are
	 * touched.
	 */
	private void deleteDownload(DownloadInfo dInfo)
	{
		// 首先停止下载文件....
		cancelDownloading(dInfo);
		
		// 删除文件..
		File localFile = new File(dInfo.strLocalPath);
		try {
			FroceDelete(localFile);
		} catch (Exception e) {
			return;
		}
		
		// Removes the entry from memory and from the database, then refreshes the list and clears
		// the notification keyed by the cookie.
		DownloadInfoList list = DataCenter.getInstance().listDownload;
		if(list!=null)
		{
			DataCenter.getInstance().listDownload.deleteDownloadInfo(dInfo.strAppKey);
		}
		// 删除数据库文件...
		DataCenter.getInstance().getDB().deleteDownloadInfo(dInfo.strAppKey);
		uiHandler.sendEmptyMessage(0);
		
		//更新通知栏..
        NotificationManager updateNotificationManager= (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        updateNotificationManager.cancel(dInfo.nCookie);
        
        //判断最后一个是否被删除
		int nCount =  downloadAdapter.getCount();
		// The adapter shares the list that was just changed, so a count of 0 here means the last
		// entry was removed and the empty view is shown.
		if (nCount==0)
		{
			showListViewLayout(false);
		}
		
	}
	
	/**
	 * An errcode of 1 only triggers a refresh. A missing errcode or any value other than 110 sets
	 * the entry to status 3, which offers continue and redownload. An errcode of 110 leaves the
	 * entry unchanged.
	 */
	public void processDownloadApkFile(Map<String, Object> map)
	{
		Integer nError = (Integer)map.get("errcode");
    	String strAppKey = (String)map.get("appkey");
    	if(nError!=null && nError.intValue()==1)
    	{
    		uiHandler.sendEmptyMessage(0);
    		return;
    	}
    	
        //下载不成功...
        if(nError==null || nError.intValue()!=110)
        {
        	DownloadInfo dInfo = DataCenter.getInstance().listDownload.getDownloadInfo(strAppKey);
			if(dInfo!=null)
			{
				dInfo.nStatus = 3;
			}
        }

        
	}
	/**
	 * Handles only tasktype 104. For that type, a path that is non-blank after trimming is handed
	 * to the installer. A missing tasktype is logged, and every other type is ignored.
	 */
	public void doCallBack(Map<String, Object> map)
	{
		Integer msgType = (Integer)map.get("tasktype");
		if(msgType==null)
		{
			Log.d(Const.Tag, "can't find type in response type");
			return;
		}
		else if(msgType.intValue()==104)
		{
			String strPath = (String)map.get("path");
			if(strPath!=null && !strPath.trim().equalsIgnoreCase(""))
			{
				MiscUtil.installApk(this, this, strPath);
			}
			return;
		} 
		
	}
	
	 
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// Ignores taps outside the current data. With 3 entries, position 3 is greater than 3 - 1,
		// so the method returns.
		if(downloadAdapter==null || downloadAdapter.getCount()==0 || position>(downloadAdapter.getCount()-1))
		{
			return ;
		}
		DownloadInfo dInfo = downloadAdapter.getItem(position);
		if(dInfo!=null)
		{
			// Tapping runs the same actions as the context menu. Status 0 cancels, 1 or 3
			// continues and 2 installs from strLocalPath.
			if(dInfo.nStatus==0)
			{
				// 取消下载...
				cancelDownloading(dInfo);
			}
			else if(dInfo.nStatus==1 || dInfo.nStatus==3)
			{
				// 继续下载...
				continueDownloading(dInfo);
			}
			else if(dInfo.nStatus==2)
			{
				//安装程序...				
				MiscUtil.installApk(this, this, dInfo.strLocalPath);
			}
		}
	}

}
