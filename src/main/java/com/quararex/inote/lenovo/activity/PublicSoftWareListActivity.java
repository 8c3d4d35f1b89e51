/*
 * Shows the app list of one recommendation group and opens a detail screen for the tapped item.
 * onCreate settles the group tag, then either builds the list from the category cache in
 * Constants.listCategorys or, when that cache is empty, starts AppListAsyncTask to fetch it. Both
 * paths end in the handler, which builds the adapter from that same cache. The static instance
 * lets outside code call the package-change hooks and refreshListData on the live screen. The
 * package receiver is registered and unregistered under the same RecommendAPI check.
 */
package com.quararex.inote.lenovo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.quararex.inote.lenovo.R;
import com.quararex.sdw.woa.recommend.api.RecommendAPI;
import com.quararex.sdw.woa.recommend.bin.SoftWare;
import com.quararex.sdw.woa.recommend.net2.ProtocalProxy;
import com.quararex.sdw.woa.recommend.receiver.PackageInfoReceiver;
import com.quararex.sdw.woa.recommend.stat.StatAgent;
import com.quararex.sdw.woa.recommend.util.Constants;
import com.quararex.sdw.woa.recommend.view.SoftWareListAdapter;

import java.util.ArrayList;
import java.util.List;

public class PublicSoftWareListActivity extends SimpleBaseActivity implements View.OnClickListener{

	private ListView softlist;
	
	private SoftWareListAdapter softadapter;
	
	private LinearLayout loading; //数据加载过程中
	
	public static  PublicSoftWareListActivity instance = null;
	
	//应用程序分组ID
	private String mTag = "0";
	
	//异步获取应用分组列表数据
	private AppListAsyncTask appListAsyncTask = null; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// onDestroy clears this only when it still points here, so destroying an older instance
		// does not clear a newer one.
		instance = this;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sdw_recommend_publicsoftlist_main);

		if(!RecommendAPI.isStart()){
			PackageInfoReceiver.registerReceiver(this, null);
		}
		
		// A stored tag wins over the intent. On the first launch with extra "5", "5" is saved, and
		// later launches ignore a different extra; with no extra the group is "0".
		SharedPreferences pref = this.getSharedPreferences("recommend_pref",Context.MODE_PRIVATE);
		mTag = pref.getString("recommend_self_app_id", "");
		if(mTag.equals("")){
			mTag = getIntent().getStringExtra("appID");
			if(mTag == null){
				mTag = "0";//读取默认分组
			}
			pref.edit().putString("recommend_self_app_id", mTag).commit();
		}
		
		//载入配置文件
		Constants.loadProperties(this);
		
		loading = (LinearLayout)findViewById(R.id.loading);
		loading.setVisibility(View.VISIBLE);
		
		Button backbutton = (Button)findViewById(R.id.back);
		backbutton.setOnClickListener(this);
		
		ArrayList<SoftWare> softs = Constants.listCategorys.get(""+mTag);
		
		softlist = (ListView)findViewById(R.id.softlist);
		
		softlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Only SoftWare items open the detail screen, which gets the app id, this group
				// tag and the title.
				Object obj = parent.getAdapter().getItem(position);
				if (obj instanceof SoftWare) {
					SoftWare soft = (SoftWare)obj;
					Intent intent = new Intent(PublicSoftWareListActivity.this, SoftWareDetailActivity.class);
					intent.putExtra("appid",soft.getAppid());
					intent.putExtra("tag",mTag);
					intent.putExtra("title",soft.getAppName());
					startActivity(intent);
				}
			}
		});
		
		// A null or empty cache starts a fetch. Otherwise a success message is queued, so the
		// adapter is built in the handler after onCreate returns, by the same path a fetch would
		// take.
		if (softs == null || softs.size() == 0) {
			appListAsyncTask = new AppListAsyncTask();
			appListAsyncTask.execute(this);
		} else {
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
		
		StatAgent.onEvent(this.getApplicationContext(), "into_listActivity");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}
	
	public void onInstalled(){
		// Does nothing until the handler has built the adapter; onUninstalled and onReplaced below
		// follow the same rule.
		if(softadapter != null){
			softadapter.refresh();
		}
	}
	
	public void onUninstalled(){
		if(softadapter != null){
			softadapter.refresh();
		}
	}
	
	public void onReplaced(){
		if(softadapter != null){
			softadapter.refresh();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(instance == this){
			instance = null;
		}
		
		if(!RecommendAPI.isStart()){
			PackageInfoReceiver.unregisterReceiver(this, null);
		}
		
		// Cancelling stops onPostExecute from running, so the handler does not touch views after
		// destroy.
		if(appListAsyncTask != null && !appListAsyncTask.isCancelled()){
			appListAsyncTask.cancel(true);
		}
	}
	
	/**
	 * 同步app列表的数据的时候拉取完成后的回调
	 * @param list
	 */
	public void refreshListData(List<SoftWare> list){
		// Data that arrives before the adapter exists is dropped.
		if(softadapter != null){
			softadapter.setData(list);
		}
	}
	
	/**
	 * Case 2 shows a toast but leaves the loading view visible.
	 */
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1://数据获取成功
				
				loading.setVisibility(View.GONE);
				// The adapter reads the shared cache, not the task's result, which is only a
				// status code.
				softadapter = new SoftWareListAdapter(mTag,PublicSoftWareListActivity.this, Constants.listCategorys.get(""+mTag));
				softlist.setAdapter(softadapter);
				
				break;
			case 2://数据获取失败
				Toast.makeText(PublicSoftWareListActivity.this, R.string.rc_getdata_fail, Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * 获取应用列表的异步任务
	 * @ClassName: AppListAsyncTask
	 *
	 */
	private final class AppListAsyncTask extends AsyncTask<Context, Integer, Integer> {

		@Override
		protected Integer doInBackground(Context... params) {
			// This is the activity passed in execute(this).
			Context context = params[0];
            return ProtocalProxy.getAppListReq(context, false);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
            Message msg = new Message();
            // Only status 0 counts as success, and any other value posts the failure message.
            if(result == 0){
                 msg.what = 1;
            }else{
                 msg.what = 2;
            }
            handler.sendMessage(msg);
		}
	}
}
