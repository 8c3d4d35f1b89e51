package com.quararex.voice.recognition.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.function.AsrClient;
import com.quararex.function.AsrConfig;
import com.quararex.function.AuthBuilder;
import com.quararex.function.ResourceLoader;
import com.quararex.function.SndaAsrListener;
import com.quararex.function.SndaError;
import com.quararex.function.SndaResult;
import com.quararex.sdk.SdkInfo;
import com.quararex.voice.recognition.Recognizer;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * 
 * @ClassName: SndaAsrDialog 
 * @Description: 弹出Dialog，显示语音识别界面
 *
 */
public class SndaAsrDialog extends Dialog implements View.OnClickListener
{

	/**
	 * Views and state are static and shared, so only one dialog works at a time; the constructor
	 * replaces instance only while none is showing.
	 */
	public static Recognizer recognizer = null; // 语音识别资源
	private static Button startButton = null;
	private static Button cancelButton = null;
	private static Button tryAgainButton = null;
    private static TextView hintText = null;
    static FrameLayout progressLayout = null;
    private static ImageView alertImage = null;
    private static TextView errorText = null;
    static VolumeView volumeView = null;
    public static boolean recording = false;
    private static int STATE_STOP = 0;
    private static int STATE_START = 1;
    public static int STATE_RETRY = 2;
    public static int STATE_CANCEL = 3;
    private static Context appContext = null;
    static SndaAsrListener listener = null;
    private static SndaAsrDialog instance = null;
    private String appKey = "";
    private String appId = "";
    private AsrClient client = null;
    private String asrParams = "";
    private BroadcastReceiver mediaReceiver = null;
    ArrayList<SndaResult> results = null;
	private StateListDrawable startButtonBackground = null;
	private StateListDrawable cancelButtonBackground = null;
	private StateListDrawable tryAgainButtonBackground = null;
	private static StateListDrawable normalButtonDrawable = null;
	private Drawable dialogBackground = null;
	private ImageView progressBgImage = null;
	private ImageView progressFgImage = null;
	private static boolean showing = false;
	/**
	 * Indexed by style, which setStyle keeps within 0 to 2.
	 */
	private int[] highlightColors = 
	{ 
		   Color.rgb(2, 169, 247),
		   Color.rgb(28, 78, 206), 
           Color.rgb(28, 78, 206) 
	};
	private int[] normalColors = 
	{
           Color.rgb(200, 200, 200),
           Color.rgb(80, 80, 80), 
           Color.rgb(80, 80, 80) 
    };
	private int style = 2;
	public Handler handler = new AsrHandler(this);
	
	public void setAsrParams(String info)
	{
		this.asrParams = info;
	}
	
	public static SndaAsrDialog getInstance()
	{
		return instance;
	}
	
	/**
	 * client is null unless the constructor ran while no dialog was showing.
	 */
	public void setAsrClientInfo(String ip, short port)
	{
		client.setHost(ip);
		client.setPort(port);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if(SdkInfo.debug)
			System.out.println("onCreate in...");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = null;
		try 
		{
 
			// dialogBackground is set only in setStyle, so setStyle must run before the dialog is
			// shown.
			v = ResourceLoader.loadView(appContext, "ui", null);
			setContentView(v);
			ViewGroup.LayoutParams params = v.getLayoutParams();
			params.height = dialogBackground.getMinimumHeight();
			params.width = dialogBackground.getMinimumWidth();
			v.setLayoutParams(params);
			v.setBackgroundDrawable(ResourceLoader.loadDrawable(appContext, "recorder_bg"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Transparent so only the loaded background image is visible around the content.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		String text = "语音核心技术由<a href=\"http://voice.example\">某某声学实验室</a>提供";
		Spanned content = Html.fromHtml(text);
		SpannableString ss = new SpannableString(content);
		// Indices refer to the text after Html.fromHtml removes the tags: 7 lead characters (0–7),
		// a 7-character link text (7–14), then 2 trailing characters (14–16).
		ss.setSpan(new ForegroundColorSpan(highlightColors[this.getStyle()]), 7, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(normalColors[this.getStyle()]), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(normalColors[this.getStyle()]), 14, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView client = (TextView)v.findViewWithTag("client");
		client.setOnClickListener(this);
		client.setText(ss);
		// 提示文字
		hintText = (TextView)v.findViewWithTag("text");
		hintText.setText("开始说话...");
		// Style 2 takes the hint colour from index 0, not index 2.
		if(this.getStyle() != 2)
		{
			hintText.setTextColor(normalColors[this.getStyle()]);
		}
		else
		{
			hintText.setTextColor(normalColors[0]);
		}
		startButton = (Button)v.findViewWithTag("start_button");
		startButton.setText("停止");
		startButton.setOnClickListener(this);
		startButton.setBackgroundDrawable(startButtonBackground);
		startButton.setTextColor(normalColors[this.getStyle()]);
		cancelButton = (Button)v.findViewWithTag("cancel_button");
		cancelButton.setText("取消");
		cancelButton.setOnClickListener(this);
		cancelButton.setBackgroundDrawable(cancelButtonBackground);
		cancelButton.setTextColor(normalColors[this.getStyle()]);
		tryAgainButton = (Button)v.findViewWithTag("try_again_button");
		tryAgainButton.setText("重试一次");
		tryAgainButton.setOnClickListener(this);
		tryAgainButton.setBackgroundDrawable(tryAgainButtonBackground);
		tryAgainButton.setTextColor(normalColors[this.getStyle()]);
		errorText = (TextView)v.findViewWithTag("error");
		errorText.setTextColor(normalColors[this.getStyle()]);
		volumeView = (VolumeView)v.findViewWithTag("volumeview");
		alertImage = (ImageView)v.findViewWithTag("alert");
		Drawable alertBackground = ResourceLoader.loadDrawable(appContext, "recorder_notice");
		alertImage.setBackgroundDrawable(alertBackground);
		progressLayout = (FrameLayout)v.findViewWithTag("progress");
		progressBgImage = (ImageView)v.findViewWithTag("progress_bg");
		Drawable progressBgBackground = ResourceLoader.loadDrawable(appContext, "recorder_animation_00"); 
		progressBgImage.setBackgroundDrawable(progressBgBackground);
		progressFgImage = (ImageView)v.findViewWithTag("progress_fg");
		Drawable progressFgBackground = ResourceLoader.loadDrawable(appContext, "recorder_animation_09");
		progressFgImage.setBackgroundDrawable(progressFgBackground);
		// Recognition starts on its own only when auth info was built; getAuthInfo returns "" on
		// any SndaError.
		String authInfo = getAuthInfo();
		if(!TextUtils.isEmpty(authInfo))
		{
			startRecognition();
		}
	}
	
	public String getSdkVersion()
	{
		return SdkInfo.getVersion();
	}
	
	/**
	 * Returns both parts joined, or "" if either call fails, since authInfo is assigned only after
	 * both succeed.
	 */
	private String getAuthInfo()
	{
		String authInfo = "";
		try
		{
			String authInfo1 = AuthBuilder.create(client, appId, appKey);
			String authInfo2 = AuthBuilder.createParams(client, asrParams);
			authInfo = authInfo1 + authInfo2;
		}
		catch (SndaError e)
		{
			return authInfo;
		}
		return authInfo;
	}

	/**
	 * 设置对话框样式，仅在对话框未显示时生效
	 * @param dialogType 样式编号，取值0到2
	 */
	public void setStyle(int dialogType)
	{
		// Has no effect while showing; an out-of-range type keeps the previous style, but the
		// drawables are still rebuilt.
		if(!showing)
		{
		    if (dialogType >= 0 && dialogType <= 2)
			{
			  this.style = dialogType;
			}
	    	startButtonBackground = new StateListDrawable();
	    	tryAgainButtonBackground = new StateListDrawable();
	    	cancelButtonBackground = new StateListDrawable();
	    	normalButtonDrawable = new StateListDrawable();
	    	// 左边按钮
	    	Drawable startonDrawable = ResourceLoader.loadDrawable(appContext, "recorder_button_left_on"); 
	    	Drawable startpressDrawable = ResourceLoader.loadDrawable(appContext, "recorder_button_left_press"); 
	    	// 右边按钮
	    	Drawable cancelonDrawable = ResourceLoader.loadDrawable(appContext, "recorder_button_right_on"); 
	    	Drawable cancelpressDrawable = ResourceLoader.loadDrawable(appContext, "recorder_button_right_press"); 
	    	// 中间按钮
	    	Drawable normalonDrawable = ResourceLoader.loadDrawable(appContext, "recorder_button_on"); 
	    	Drawable normalpressDrawable = ResourceLoader.loadDrawable(appContext, "recorder_button_press"); 
	    	// 加载dialog的背景
	        dialogBackground = ResourceLoader.loadDrawable(appContext, "recorder_bg");
	        ResourceLoader.setBaseSize(dialogBackground.getMinimumWidth(), dialogBackground.getMinimumHeight());
	        // The pressed and not-pressed specs exclude each other, so the order of addState does
	        // not matter. The retry button reuses the start button's images.
	        startButtonBackground.addState(new int[]{-android.R.attr.state_pressed}, startonDrawable);
	        startButtonBackground.addState(new int[] { android.R.attr.state_pressed }, startpressDrawable);
	        tryAgainButtonBackground.addState(new int[]{-android.R.attr.state_pressed}, startonDrawable);
	        tryAgainButtonBackground.addState(new int[] { android.R.attr.state_pressed }, startpressDrawable);
	        cancelButtonBackground.addState(new int[]{-android.R.attr.state_pressed}, cancelonDrawable);
	        cancelButtonBackground.addState(new int[] { android.R.attr.state_pressed }, cancelpressDrawable);
	        normalButtonDrawable.addState(new int[]{-android.R.attr.state_pressed}, normalonDrawable);
	        normalButtonDrawable.addState(new int[] { android.R.attr.state_pressed }, normalpressDrawable);
		}
	}	
	
	public int getStyle()
	{
		return this.style;
	}
	
	private void startRecognition()
	{
		// Needs both network and storage; otherwise only the network error, or else the storage
		// error, is sent to the listener.
		if(isNetworkAvailable() && this.isStorageReady())
		{
			// 更改识别提示语句“请开始说话”
			setHintText("请开始说话...");
			setErrorMessage(null, false);
			recording = true;
			setButtonState(STATE_STOP);
			AsrConfig config = new AsrConfig();
			try
			{
				recognizer = new Recognizer(getInstance(), this.getContext(), config, client, results, volumeView);
			}
			catch (SndaError e)
			{
				e.printStackTrace();
				getInstance().sendError(e);
				return;
			} 
			catch (FileNotFoundException e) {
				
				e.printStackTrace();
				// The recording file cannot be made: the storage error, as when it cannot be written.
				getInstance().sendError(new SndaError(0, true));
				return;
			} 
			volumeView.setVisibility(View.VISIBLE);
			recognizer.start();
		}
		else if(!isNetworkAvailable())
		{
			// 发送网络不可用
			getInstance().sendError(new SndaError(1));
		}
		else if(!isStorageReady())
		{
			getInstance().sendError(new SndaError(0, true));
		}
	}
	
	/**
	 * finishcode is 0 when the user stops recording and 1 when the dialog is dismissed.
	 */
	private void stopRecordTask(int finishcode)
	{
		if(SdkInfo.debug)
		  System.out.println("stopRecordTask + finishcode = " + finishcode);
		if(volumeView != null)
		{
		    volumeView.setVisibility(View.GONE);
		}
		setHintText("正在识别...");
		startProgressAnimation();
		if(recognizer != null)
		{
			recognizer.finish(true, finishcode);
		}
	}

	/**
	 * Clears the shared recognizer only when it has a record thread.
	 */
	static void stopRecognizeTask()
	{
		if(SdkInfo.debug)
            System.out.println("stopRecognizeTask...");
	    if(recognizer != null && recognizer.recordThread != null)
	    {
	    	if(SdkInfo.debug)
	    	{
	    		System.out.println("mRecordThread == " + recognizer);
	    	    System.out.println("set finish == true...");
	    	}
	    	recognizer = null;
	    }
	}
	
	/**
	 * Any active network counts if isAvailable() is true; wifi and other types are treated alike.
	 */
	private boolean isNetworkAvailable()
	{
		boolean conn = false;
        ConnectivityManager connectivity = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null)
        {
            if (info.getType() == ConnectivityManager.TYPE_WIFI)
            {
                if(info.isAvailable())
                {
                	conn = true;
                }
            }
            else
            {
                if(info.isAvailable())
                {
                    conn = true;
                }
            }
        }
        return conn;
	}
	
	/**
	 * Ready when external storage is mounted, or when the client's storage flag is not "yes".
	 */
	private boolean isStorageReady()
	{
		boolean ready = false;
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !(client.getStorageFlag().equals("yes")))
		{
			ready = true;
		}
		return ready;
	}
	
	/**
	 * Dispatches on the view's tag string, so every clickable view must carry a tag.
	 */
	@Override
	public void onClick(View v)
	{
		System.out.println("user click ...");
		String tag = v.getTag().toString();
		// 如果是开始按钮
		if(tag.equals("start_button"))
		{
			if(!recording)
			{
				// 开始录音
				recording = true;
				setButtonState(STATE_STOP);
				startRecognition();
			}
			else
			{
				// 停止录音
				recording = false;
				setButtonState(STATE_START);
				// Stays disabled until setButtonState(STATE_STOP) enables it again; STATE_START
				// does not.
				startButton.setEnabled(false);
				stopRecordTask(0);
				SndaError err = new SndaError("用户按下完成键结束服务");
				sendError(err);
			}
		}
		else if(tag.equals("cancel_button"))
		{
			// 取消语音识别
			if(recognizer != null)
			{
			    // Uses the same finish code, 1, as back and dismiss.
			    recognizer.finish(true, 1);
			}
			stopRecognizeTask();
			SndaError err = new SndaError("用户按下取消键结束服务");
			sendError(err);
			dismiss();
		}
		else if(tag.equals("try_again_button"))
		{
			// 重试
			if(!recording && isNetworkAvailable())
		    {
				   // 开始录音
				   recording = true;
				   setButtonState(STATE_STOP);
				   startRecognition();
		    }
		    else if(!isNetworkAvailable())
		    {
			      getInstance().sendError(new SndaError(1));
		    }
		}
		else if(tag.equals("client"))
		{
			 Intent 	in = new Intent(Intent.ACTION_VIEW);
			 in.setData(Uri.parse("http://voice.example"));
			 // NEW_TASK is needed when the dialog's context is not an Activity.
			 in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 getContext().startActivity(in);
		}
	}
	
	static void setHintText(String hintString)
	{
		if(hintText != null)
		{
		    hintText.setText(hintString);
		}
	}

	final void startProgressAnimation()
	{
		if(progressLayout != null)
		{
		    progressLayout.setVisibility(View.VISIBLE);
		}
	    // Spins about its centre once every 100 ms, forever.
	    RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	    animation.setDuration(100L);
	    animation.setRepeatCount(Animation.INFINITE);
	    if(progressFgImage != null)
	    {
	        progressFgImage.setAnimation(animation);
	    }
	}
	
	static void setAlertVisible(boolean show)
	{
		if(show)
		{
			alertImage.setVisibility(View.VISIBLE);
		}
		else
		{
			alertImage.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Needs onCreate to have run first, since the views are null until then.
	 */
	static void setErrorMessage(String message, boolean show)
	{
		if(show)
		{
			progressLayout.setVisibility(View.GONE);
			errorText.setText(message);
			errorText.setVisibility(View.VISIBLE);
		}
		else
		{
			errorText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 切换按钮的显示状态
	 * @param state 按钮状态
	 */
	static void setButtonState(int state)
	{
		if(state == STATE_STOP)
		{
			startButton.setText("停止");
			startButton.setEnabled(true);
			startButton.setVisibility(View.VISIBLE);
			tryAgainButton.setVisibility(View.GONE);
			setAlertVisible(false);
		}
		else if(state == STATE_START)
		{
			startButton.setText("开始");
			startButton.setVisibility(View.VISIBLE);
		}
		else if(state == STATE_RETRY)
		{
			startButton.setVisibility(View.GONE);
			tryAgainButton.setVisibility(View.VISIBLE);
		}
		else if(state == STATE_CANCEL)
		{
			startButton.setVisibility(View.GONE);
			tryAgainButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setBackgroundDrawable(normalButtonDrawable);
		}
	}
	
	/**
	 * Everything below runs only while no dialog is showing: it sets the shared instance and
	 * context, creates the client from the device id and registers the media receiver.
	 */
	public SndaAsrDialog(Context context, String userId, String userKey)
	{
		super(context);
		if(!showing)
		{
            instance = this;
			appContext = context;
			client = new AsrClient(((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
			results = new ArrayList<SndaResult>();
			appId = userId;
			appKey = userKey;
			AsrClient.init(context);
			AsrClient.initResources(context);
			if (mediaReceiver == null)
	        {
	            mediaReceiver = new BroadcastReceiver()
	            {
	                @Override
	                public final void onReceive(Context receiverContext, Intent intent)
	                {
	                    // 存储卡被移除且需要存储时通知错误
	                    if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT) && !isStorageReady())
	                    {
	                        SndaAsrDialog.getInstance().sendError(new SndaError(0, true));
	                    }
	                }
	            };
	            IntentFilter iFilter = new IntentFilter();
	            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
	            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	            // Media broadcasts carry a file: URI, so the filter must name that scheme or it
	            // never matches.
	            iFilter.addDataScheme("file");
	            appContext.registerReceiver(this.mediaReceiver, iFilter);
	        }
		}
	}
	
	public void setListener(SndaAsrListener l) {
		listener = l;
	}
	
	/**
	 * Results reach the listener only while the dialog is showing.
	 */
	static void sendResult(ArrayList<SndaResult> list, boolean isLast)
	{
		if(SdkInfo.debug)
			System.out.println("sendResult in ...");
		if(getInstance().isShowing())
		{
			listener.onResults(list, isLast);
		}
	}
	
	/**
	 * A null error is ignored; a listener must be set before any error is sent.
	 */
	public void sendError(SndaError error)
	{
		if (error != null)
		{
			listener.onEnd(error);
		}
	}
	
	@Override
	public boolean onKeyDown(int key, KeyEvent kevent)
	{
		boolean isKeyHandled = true;
        // Back ends an active recognizer the same way as cancel, then dismisses.
        if(key == KeyEvent.KEYCODE_BACK)
        {
        	if(recognizer != null)
     	    {
    		    recognizer.finish(true, 1);
    		    recognizer = null;
    	    }
    	    stopRecognizeTask();
    	    dismiss();
        }
        else
        {
        	isKeyHandled = super.onKeyDown(key, kevent);
        }
		return isKeyHandled;
	}
	
	@Override
	public void dismiss()
	{
		if(SdkInfo.debug)
  		   System.out.println("dismiss in ...");
		// The field is cleared so that a second dismiss does not unregister the receiver again.
		if (mediaReceiver != null)
        {
			appContext.unregisterReceiver(this.mediaReceiver);
			mediaReceiver = null;
        }
		if(volumeView != null)
		{
			if(SdkInfo.debug)
			   System.out.println("mVolume.ReleaseMemory() in ...");
		    volumeView.ReleaseMemory();
		    System.gc();
		    volumeView = null;
		}
		showing = false;
		if(recording)
		{
		   // Cleared before stopRecordTask, so the recording is finished only once.
		   recording = !recording; 
  		   stopRecordTask(1);
           stopRecognizeTask();
		}
		super.dismiss();
	}
	
	
	@Override
	public void show()
	{
		 if(SdkInfo.debug)
	        System.out.println("mIsShowing = " + showing);
	  	 // A second show while the dialog is showing does nothing.
	  	 if(!showing)
	  	 {
	  		 showing = true;
	  		 super.show();
	  	 }
	}
	
	/**
	 * 关闭对话框
	 */
	public void dismissAsrDialog()
	{
		if(SdkInfo.debug)
	        System.out.println("dismissAsrDialog in ...");
		dismiss();
	}
	
	/**
	 * 如果调用此方法并传入true，则将显示SDK的Log信息。
	 * 此方法仅适用于调试，因此在发布应用程序时，请务必不要调用此方法。
	 * @param debug   是否显示日志
	 */
	public void isDebug(boolean debug)
	{
		SdkInfo.setDebug(debug);
	}
}
