/*
 * Runs the recommendation features in the background on one shared static Timer. It polls package
 * names every 15 days and fetches an app list and uploads stat logs once a day. It also uploads
 * app info at most once per calendar week, at a random time. init stores the host's ids in the
 * "recommend_pref" preferences, and getUpdateCount reads the stored app id back to find its cached
 * software list. startRecommend registers the package receiver and queues the four tasks;
 * closeRecommend cancels and drops the timer, which also stops the weekly task from queuing itself
 * again. The first-run delays are computed once, when the class is loaded.
 */
package com.quararex.sdw.woa.recommend.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

import com.quararex.sdw.woa.recommend.bin.SoftWare;
import com.quararex.sdw.woa.recommend.net2.ProtocalProxy;
import com.quararex.sdw.woa.recommend.receiver.PackageInfoReceiver;
import com.quararex.sdw.woa.recommend.stat.DataUpload;
import com.quararex.sdw.woa.recommend.stat.Utility;
import com.quararex.sdw.woa.recommend.util.AppUtil;
import com.quararex.sdw.woa.recommend.util.Constants;
import com.quararex.sdw.woa.recommend.util.LogUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RecommendAPI {

    private static final String LOG_TAG = LogUtil.makeLogTag(RecommendAPI.class);
	@SuppressWarnings("unused")
	private static final boolean IS_DEBUG = false;
  
    //用来判断程序是不是已开启
    private static boolean isStart = false;

    //递延时间与 长度
    private static final long ONE_DAY = 24 * 3600 * 1000;
    /**
     * Scheduled runs fall in a window that opens 2 hours after midnight and lasts 5 hours, so they
     * start between 02:00 and 07:00.
     */
    private static final long TIMER_TASK_TIME_FROM = 2 * 60 * 60 * 1000;
    private static final long TIMER_TASK_TIME_LENTH = 5 * 60 * 60 * 1000;

    //定时执行任务
    private static Timer mTimer = null;
 
    public static boolean isStart()
    {
    	return isStart;
    }
    
    /**
     * 获取程序升级的个数
     * @param context 
     * @return 程序升级的个数
     */
    public static int getUpdateCount(Context context)
    {
    	// Returns 0 when no app id has been stored yet, or when Constants.listCategorys has no
    	// list for it. Otherwise it asks each entry to refresh its state and counts those
    	// reporting AppUtil.STATE_HAS_UPDATE.
    	int count = 0;
    	SharedPreferences pref = 
    			context.getSharedPreferences("recommend_pref", Context.MODE_PRIVATE);
        String pkgName = pref.getString("recommend_self_app_id", "");
        if(!"".equals(pkgName))
        {
        	List<SoftWare> list = Constants.listCategorys.get(pkgName);
        	if(list != null)
        	{
        		count = 0;
        		for (SoftWare softWare : list) {
					// Counts only entries with an update. Null entries are skipped.
					if(softWare != null && softWare.refreshState(context)== AppUtil.STATE_HAS_UPDATE)
					{
						count++;
					}
				}
        	}
        }
    	
    	return count;
    }
    /**
     * 初始化信息
     * @param context
     * @param appId 用户手机上所安装的应用的id
     * @param sdid 用户SD卡ID
     * @param number 用户手机号
     */
    public static void init(Context context,String appId,String sdid,String number)
    {
    	SharedPreferences pref = 
    			context.getSharedPreferences("recommend_pref", Context.MODE_PRIVATE);
    	
        String pkgName = pref.getString("recommend_self_app_id", "");
        // Writes only when the app id changes. Calling again with the same appId but a new sdid or
        // number leaves the stored sdid and number unchanged.
        if(!pkgName.equals(appId))
        {
        	SharedPreferences.Editor editor = pref.edit();
        	editor.putString("recommend_self_app_id", appId);
        	editor.putString("recommend_self_sdid", sdid);
        	editor.putString("recommend_self_phonenumber", number);
        	editor.commit();  
        }
    }
    /**
     * 设置调试开关
     * @param isOpen 是否 打开
     */
    public static void openLog(boolean isOpen)
    {
    	LogUtil.isDebug(isOpen);
    }

    
    
    public static void startRecommend(Context context)
    {
    	LogUtil.d(LOG_TAG, "---startRecommend---");
        isStart = true;
        PackageInfoReceiver.registerReceiver(context, null);
        
    	// A timer cancelled by closeRecommend is set to null there, so a new one is built here
    	// after a restart.
    	if (mTimer == null) {
            mTimer = new Timer();
        }
        
        // The delays are relative to when this method runs, but their values come from the clock
        // at class load. The app-info task goes first, up to 5 minutes before the package-name
        // poll. The app-list task follows the poll by 5 minutes, and the stat upload follows the
        // app-list task by another 5.
        mTimer.schedule(new PkgNamesTask(context), _FIRST_PKGNAMETASK_DELAY,
                _TIMER_PKGNAMESTASK_PERIOD); 
        mTimer.schedule(new AppListTask(context),_FIRST_APPLISTTASK_DELAY,
        		_TIMER_APPLISTTASK_PERIOD);
        mTimer.schedule(new UploadStatInfoTask(context), _FIRST_UPLOADSTATINFOTASK_DELAY,
        		_TIMER_UPLOADSTATINFOTASK_PERIOD);       
        // This schedules a single run with no period; the task schedules its own next run.
        mTimer.schedule(new UploadAppInfoTask(context), _FIRST_UPLOADAPPINFOTASK_DELAY);
    }

    /**
     * 关闭推荐功能 <br>
     * 注意：所有定时任务会停止、广播接收器停止广播监听
     * 
     * @param context
     *            application Context
     */
    public static synchronized void closeRecommend(Context context) {
    	
    	LogUtil.d(LOG_TAG, "----closeRecommend----");
        isStart = false;
        PackageInfoReceiver.unregisterReceiver(context, null);
        if (mTimer != null) {
            // A cancelled Timer cannot take new tasks, so the field must be cleared here. That is
            // also what UploadAppInfoTask checks, under the same class lock, before it
            // reschedules.
            mTimer.cancel();
            mTimer = null;
        }
        
    }
    
    /*
     * 判断是不是同一个时间段
     * @param time1 时间一
     * @param time2 时间二
     * @return 同一个周返回true 不同周 返回false
     * */
    private static boolean isSameInterval(long time1,long time2){
        // Two instants count as the same interval only if they share both the year and Time's week
        // number. A last time of 0 (the epoch) therefore never matches a current date.
        Time sendTime = new Time();
        sendTime.set(time1);
        int nYear = sendTime.year;
        int nTime = sendTime.getWeekNumber();
        sendTime.set(time2);
        if((sendTime.year == nYear) && sendTime.getWeekNumber() == nTime )
        	return true;
        return false;
    }
    
    
    private static long getNextUploadDelay(long lCurrent) {
        long lDelay = 0;
        Time curTime = new Time();
        curTime.set(lCurrent);
        
        //一周中的哪一天上传
        int nDayInWeek = (int) (Math.random() * 7);
        // Picks a random day 0 to 6 of the following week, plus a random moment in the 02:00 to
        // 07:00 window.
        lDelay = nDayInWeek * ONE_DAY + (long)(Math.random() * TIMER_TASK_TIME_LENTH) 
        		+ TIMER_TASK_TIME_FROM;
        // Setting only day, month and year moves the time to midnight of the current date.
        curTime.set(curTime.monthDay, curTime.month, curTime.year);
        // set() leaves weekDay at 0; normalize() works it out again from the date.
        curTime.normalize(true);
        // With weekDay counting from 0 for Sunday, this is the midnight of the next Sunday, 7 days
        // ahead if today is Sunday. Example: Wednesday at 15:00 gives midnight plus 4 days, so the
        // base delay is 4 days minus 15 hours, about 57 hours, before the random offset is added.
        long lNextTime = curTime.toMillis(true) + (7 - curTime.weekDay) * ONE_DAY;
        return lNextTime - lCurrent + lDelay;
    }


    /*
     * 获取用于启动定时器的第一次延迟时间
     */
    private static long getDelay() {
    	// Target time of day in milliseconds after midnight, between 2 and 7 hours.
    	long lDelay = (long) (Math.random() * TIMER_TASK_TIME_LENTH) + TIMER_TASK_TIME_FROM;

        Time curTime = new Time(); 
        curTime.setToNow();

        // Current milliseconds since local midnight.
        long lCurTime = (curTime.hour * 3600 + curTime.minute * 60 + curTime.second) * 1000;
        
        lDelay -= lCurTime;
        if (lDelay < 0) {
            // If the target has already passed today, move it to tomorrow. Example: at 10:00
            // (36,000,000 ms) with a 03:00 target (10,800,000 ms), the delay is -25,200,000 +
            // 86,400,000 = 61,200,000 ms, which is 17 hours.
            lDelay += ONE_DAY;
        }

        return lDelay;
    }

    
    private static class PkgNamesTask extends TimerTask {
        private Context mContext;
        private final int MAX_TIMES = 3;
        private final int DELAY_TIME = 1 *  60 * 1000;
        private int times = 0;
        public PkgNamesTask(Context context) {
            mContext = context;
        }
        
        @Override
        public void run() {
            int nReturnedValue = 0;
            // A return of 0 means success. Otherwise it tries up to 3 times, sleeping one minute
            // after each failure. The sleep holds the Timer's single thread, so the other tasks
            // wait behind it.
            while (times < MAX_TIMES) {
                nReturnedValue = ProtocalProxy.getPkgNamesReq(mContext);
                if (nReturnedValue == 0) {
                    break;
                } else {
                	times ++;
                	try {
                        Thread.sleep(DELAY_TIME);//线程睡眠DELAY_TIME毫秒
                    } catch (InterruptedException e){
                        e.printStackTrace();
                    }
                }
            }
            // Resetting the counter gives the next periodic run its own 3 attempts.
            times = 0;	
        }
    }
    
    
    private static class AppListTask extends TimerTask
    {
    	private Context mContext;
    	
    	public AppListTask(Context context)
    	{
    		mContext = context;
    	}
		@Override
		public void run() { 
			int nReturnedValue = ProtocalProxy.getAppListReq(mContext, true);
			LogUtil.d(LOG_TAG, "AppListTask result = " + nReturnedValue );
		}
    	
    }
    
    private static class UploadStatInfoTask extends TimerTask {
        private Context mContext;
        
        UploadStatInfoTask(Context context) {
            mContext = context;
        }

        @Override
        public void run() {
        	SharedPreferences pref = 
        			mContext.getSharedPreferences("recommend_pref", Context.MODE_PRIVATE);
            boolean bUploaded = DataUpload.onUploadStatInfo(mContext);
            // Records the result of the latest attempt, so a failed upload overwrites an earlier
            // success flag.
            if(bUploaded)
        	{
                pref.edit().putBoolean("recommend_statLog_uploaded", true).commit();
            } else {
                pref.edit().putBoolean("recommend_statLog_uploaded", false).commit();
            }
        }
    }
    
    private static class UploadAppInfoTask extends TimerTask {
        private Context mContext;
        private final int MAX_TIMES = 3;
        private final int DELAY_TIME = 1 *  60 * 1000;
        private int times = 0;

        UploadAppInfoTask(Context context) {
            mContext = context;
        }
        @Override
        public void run() {
            long lLastTime = 0;
            // The file holds the time of the last successful upload in milliseconds. If it is
            // missing, empty or unparsable, lLastTime stays 0 and an upload is attempted.
            String string = Utility.readFile("tj.rc");
            if(string != null && string.length() > 0)
            {
            	try{
            		lLastTime = Long.valueOf(string);
            	}
            	catch(Exception e)
            	{}
            }
            if (!isSameInterval(System.currentTimeMillis(),lLastTime)) { 
            	// Up to 3 attempts a minute apart. Only a success writes the new timestamp, so if
            	// all three fail the next weekly run tries again.
            	while (times < MAX_TIMES) {
                    boolean bUploaded = DataUpload.onUploadAppInfo(mContext, null);
                    if (bUploaded == false) {
                    	times ++;
                    	try {
                            Thread.sleep(DELAY_TIME);//线程睡眠DELAY_TIME毫秒
                        } catch (InterruptedException e){
                            e.printStackTrace();
                        }
                    } else {
                    	Utility.writeFile(System.currentTimeMillis()+"","tj.rc");
                        break;
                    } 
                }
                times = 0;
            }
            // The next run is queued whether or not this run uploaded or skipped the upload.
            long lDelay = getNextUploadDelay(System.currentTimeMillis());
            LogUtil.d(LOG_TAG, "next delay : " + lDelay);
            // This task is scheduled without a period, so each run queues the next one itself,
            // unless closeRecommend has dropped the timer meanwhile.
            synchronized (RecommendAPI.class) {
                if (mTimer != null) {
                    mTimer.schedule(new UploadAppInfoTask(mContext), lDelay);
                }
            }
        }
    }
    /** 定时轮询PkgName的执行周期 */
    private static final long _TIMER_PKGNAMESTASK_PERIOD = 15 * ONE_DAY;
    /** 定时获取AppList的执行周期 */
    private static final long _TIMER_APPLISTTASK_PERIOD = ONE_DAY;
    /** 定时上传日志的执行周期  一天执行一次*/
    private static final long _TIMER_UPLOADSTATINFOTASK_PERIOD = ONE_DAY;
    /** 首次执行PkgNamesTask的时间， */
    private static final long _FIRST_PKGNAMETASK_DELAY = getDelay();
    /** 首次执行AppListTask的时间，执行完 PkgNamesTask 的时间向后递延5分钟 */
    private static final long _FIRST_APPLISTTASK_DELAY = _FIRST_PKGNAMETASK_DELAY + 5 * 60 * 1000;
    /** 首次执行UploadStatInfoTask 的时间，执行完 AppListTask 的时间向后递延5分钟 */
    private static final long _FIRST_UPLOADSTATINFOTASK_DELAY = _FIRST_APPLISTTASK_DELAY + 5 * 60 * 1000;
    /** 首次执行UploadAppInfoTask 的时间，执行完 PkgNamesTask 的时间向前递延5分钟，不足5分钟则立即执行 */
    private static final long _FIRST_UPLOADAPPINFOTASK_DELAY = Math.max(0, _FIRST_PKGNAMETASK_DELAY - 5 * 60 * 1000);
    
}
