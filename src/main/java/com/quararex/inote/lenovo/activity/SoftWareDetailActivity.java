/*
 * Shows the details of one recommended app and lets the user download or update it. onCreate reads
 * the tag, app id and title from the launching Intent and shows a loading panel. onResume starts
 * the detail fetch, whose callback stores the result and posts message 2; the handler then fills
 * the views, loads the icon and starts one image task per screenshot path. Each finished
 * screenshot comes back through imageLoaded, which rotates it when the image type is not 0 and
 * posts message 4 once every expected image has arrived, filling the gallery. onDestroy cancels
 * the tasks and recycles the collected bitmaps.
 */
package com.quararex.inote.lenovo.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.inote.lenovo.R;
import com.quararex.sdw.woa.recommend.bin.SoftWare;
import com.quararex.sdw.woa.recommend.callback.CallBack;
import com.quararex.sdw.woa.recommend.net.AsyncImageLoader;
import com.quararex.sdw.woa.recommend.net.AsyncImageLoader.ImageCallback;
import com.quararex.sdw.woa.recommend.net.Downloader;
import com.quararex.sdw.woa.recommend.net.GetSoftImageTask;
import com.quararex.sdw.woa.recommend.net.GetSoftWareDetailTask;
import com.quararex.sdw.woa.recommend.stat.StatAgent;
import com.quararex.sdw.woa.recommend.util.AppUtil;
import com.quararex.sdw.woa.recommend.util.Constants;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Map;

/**
 * 应用详情页
 */
public class SoftWareDetailActivity extends SimpleBaseActivity implements
		OnClickListener, ImageCallback {
	private LinearLayout ssloading;
	private LinearLayout content;
	private String tag;
	private String mAppid;
	private Button backBtn;
	private TextView titleNameTV;
	private ImageView iconIV;
	private TextView appNameTV;
	private TextView appauthorTV;
	private TextView appDownNumTV;
	private Button downloadBtn;
	private TextView appDescTV;
	/**
	 * Every screenshot task started by the handler is kept here so onDestroy can cancel it.
	 */
	private ArrayList<GetSoftImageTask> tasks = new ArrayList<GetSoftImageTask>();
	private Gallery gallery;
	private TextView appCreateTimeTV;
	private TextView appVersionTV;
	private TextView appSizeTV;
	private TextView appLanguageTV;

	/**
	 * 软件详情实体类
	 */
	private SoftWare mSoft;

	/**
	 * 获取软件详情的异步操作
	 */
	private GetSoftWareDetailTask mTask = null;

	/** 获取屏幕的高度跟宽度 **/
	private int screenWidth, screenHeight;
	/** 图片资源集合 **/
	private ArrayList<SoftReference<Drawable>> mImageList = new ArrayList<SoftReference<Drawable>>();
	/** 图片总数 **/
	private int imageCount;
	/** 图片资源的类型(0为横屏，1为竖屏) **/
	private int mimagetype;

	/**
	 * 静态变量，用于判断是否本界面正在运行
	 */
	public static SoftWareDetailActivity instance = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onDestroy clears this only while it still points at this activity, so destroying an
		// older instance cannot clear a newer one.
		instance = this;
		// Must come before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sdw_recommend_soft_detail);

		Intent intent = getIntent();
		// Calling finish() inside onCreate makes Android go straight to onDestroy without
		// onResume, so no fetch is started and the views stay unset.
		if (null == intent) {
			finish();
		} else {
			tag = intent.getStringExtra("tag");
			mAppid = intent.getStringExtra("appid");
			String appName = intent.getStringExtra("title");
			initView();
			// The loading panel stays up and the content stays hidden until message 2 arrives with
			// non-null details.
			ssloading.setVisibility(View.VISIBLE);
			content.setVisibility(View.GONE);
			backBtn.setOnClickListener(this);
			setText(titleNameTV, appName);
			DisplayMetrics dm = getResources().getDisplayMetrics();
			/** 获取屏幕的信息 **/
			screenHeight = dm.heightPixels;
			// These exact pixel sizes are compared later by ImageAdapter to pick a gallery item
			// width.
			screenWidth = dm.widthPixels;
			StatAgent.onEvent(getApplicationContext(), "into_detailActivity");
		}
	}

	private void initView() {
		ssloading = (LinearLayout) findViewById(R.id.ssloading);
		content = (LinearLayout) findViewById(R.id.content);
		backBtn = (Button) findViewById(R.id.back);
		titleNameTV = (TextView) findViewById(R.id.titleNameView);
		iconIV = (ImageView) findViewById(R.id.appIconImageView);
		appNameTV = (TextView) findViewById(R.id.appNameTextView);
		appauthorTV = (TextView) findViewById(R.id.appauthorTextView);
		appDownNumTV = (TextView) findViewById(R.id.appDownNumTextView);
		downloadBtn = (Button) findViewById(R.id.downloadButton);
		appDescTV = (TextView) findViewById(R.id.appDescTextView);
		gallery = (Gallery) findViewById(R.id.gallery);
		appCreateTimeTV = (TextView) findViewById(R.id.appCreateTimeTextView);
		appVersionTV = (TextView) findViewById(R.id.appVersionTextView);
		appSizeTV = (TextView) findViewById(R.id.appSizeTextView);
		appLanguageTV = (TextView) findViewById(R.id.appLanguageTextView);
	}

	private void setVisibility() {
		ssloading.setVisibility(View.GONE);
		content.setVisibility(View.VISIBLE);
	}

	private void setDownloadBtn() {
		// Reads mSoft, so it depends on the details having been loaded; the result decides both
		// the button's look and whether it reacts to clicks.
		int softstate = AppUtil.check(SoftWareDetailActivity.this,
				mSoft.getAppPkgName(), mSoft.getAppPkgVersionCode());
		// Any other check result leaves the button's look unchanged.
		if (softstate == AppUtil.STATE_NO_INSTALL) {
			downloadBtn
					.setBackgroundResource(R.drawable.sdw_recommend_btn_download_style);
			downloadBtn.setTextColor(Constants.DOWNLOAD_TEXT_COLOR);
			downloadBtn.setText(R.string.rc_download);
		} else if (softstate == AppUtil.STATE_INSTALLED) {
			downloadBtn
					.setBackgroundResource(R.drawable.sdw_recommend_btn_background_gray_normal);
			downloadBtn.setTextColor(Constants.INSTALLED_TEXT_COLOR);
			downloadBtn.setText(R.string.rc_installed);
		} else if (softstate == AppUtil.STATE_HAS_UPDATE) {
			downloadBtn
					.setBackgroundResource(R.drawable.sdw_recommend_btn_update_style);
			downloadBtn.setTextColor(Constants.DOWNLOAD_TEXT_COLOR);
			downloadBtn.setText(R.string.rc_update);
		}
		// Only the not-installed and has-update states start a download; any other state removes
		// the listener, so the button does nothing.
		if (softstate == AppUtil.STATE_NO_INSTALL
				|| softstate == AppUtil.STATE_HAS_UPDATE) {
			downloadBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Downloader.download(tag, mSoft, SoftWareDetailActivity.this);
				}
			});
		} else {
			downloadBtn.setOnClickListener(null);
		}
	}

	private void requestData(String appid) {
		// onResume calls this on every resume; once the details are loaded, or while a fetch is
		// still running, they are not fetched again.
		if (null == mSoft && (null == mTask || mTask.getStatus() == AsyncTask.Status.FINISHED)) {
			mTask = new GetSoftWareDetailTask(SoftWareDetailActivity.this,
					appid);
			mTask.execute(new CallBack() {
				@Override
				public void doCallBack(Map<String, Object> map) {
					// Views are not touched here; the result reaches the UI through message 2 on
					// the handler.
					mSoft = (SoftWare) map.get("softDetail");
					Message msg = new Message();
					// The handler uses 2 for details loaded and 4 for all screenshots collected.
					msg.what = 2;
					if (null != handler) {
						handler.sendMessage(msg);
					}
				}
			});
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				// If the fetch produced no details, nothing happens and the loading panel stays
				// visible.
				if (null != mSoft) {
					setVisibility();
					String iconPath = mSoft.getAppIconPath();
					// A non-null return is shown at once; the callback sets the icon if the image
					// arrives later.
					Drawable drawable = AsyncImageLoader.loadDrawable(
							"http://recommend.example" + iconPath,
							new ImageCallback() {
								@Override
								public void imageLoaded(Drawable imageDrawable,
										String imageUrl) {
									iconIV.setImageDrawable(imageDrawable);
								};
							});
					if (null != drawable) {
						iconIV.setImageDrawable(drawable);
					}
					setText(appDownNumTV,
							getString(R.string.rc_downloadcount) + mSoft.getAppDownNum());
					setText(titleNameTV, mSoft.getAppName());
					setText(appNameTV, mSoft.getAppName());
					setText(appauthorTV, mSoft.getAppauthor());
					// Line breaks are removed entirely rather than replaced, so "a\r\nb" shows as
					// "ab".
					setText(appDescTV,
							mSoft.getAppDesc().replaceAll("\r", "")
									.replaceAll("\n", ""));
					setText(appCreateTimeTV, mSoft.getAppCreateTime());
					setText(appVersionTV, mSoft.getAppVersion());
					setText(appSizeTV, mSoft.getAppSize());
					setText(appLanguageTV, mSoft.getAppLanguage());
					String mpicture = mSoft.getAppPicturePath();
					mimagetype = mSoft.getAppImgType();
					// imageCount is the number of parts, e.g. "a.jpg;b.jpg" gives 2; split drops
					// trailing empties, so "a;b;" also gives 2, while an empty string gives 1.
					String[] mpicturelist = mpicture.split(";");
					imageCount = mpicturelist.length;
					for (String pic : mpicturelist) {
						// The activity is passed as the callback, so each downloaded screenshot
						// lands in imageLoaded.
						GetSoftImageTask gsit = new GetSoftImageTask(
								SoftWareDetailActivity.this, 1);
						tasks.add(gsit);
						gsit.execute(SoftWareDetailActivity.this, "http://recommend.example"
								+ pic);
					}
					setDownloadBtn();
				}
				break;
			case 4:
				gallery.setAdapter(new ImageAdapter(
						SoftWareDetailActivity.this));
				// A fresh adapter reads the same list, so this selects the middle item: with 5
				// images, 5 / 2 = 2, the third one.
				gallery.setSelection(new ImageAdapter(
						SoftWareDetailActivity.this).getCount() / 2);
				break;
			default:
				break;
			}
		}
	};

	private void setText(TextView textView, String text) {
		// Null, empty and the literal text "null" all display as an empty field.
		if (TextUtils.isEmpty(text) || text.equals("") || text.equals("null")) {
			textView.setText("");
		} else {
			textView.setText(text);
		}
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		// Opaque drawables get RGB_565 and any others ARGB_8888; the drawable must report a
		// positive intrinsic width and height, because createBitmap rejects zero.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(),
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		// Bounds must span the whole bitmap, or draw would paint using whatever bounds the
		// drawable held before.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 图片异步下载的回调函数
	 * 
	 * @param imageDrawable
	 * @param imageUrl
	 */
	@Override
	public void imageLoaded(Drawable imageDrawable, String imageUrl) {
		if (null != mImageList) {
			// Type 0 images are stored unchanged; every other type is rotated before storing.
			if (mimagetype == 0) {
				mImageList.add(new SoftReference<Drawable>(imageDrawable));
			} else {
				/** 将图片资源由竖屏状态转换为横屏状态再赋值给List **/
				if (null != imageDrawable) {
					try {
						Bitmap bm = drawableToBitmap(imageDrawable);
						if (null != bm) {
							int w = bm.getWidth();
							int h = bm.getHeight();
							Matrix matrix = new Matrix();
							// Rotating by -90 degrees turns a w×h bitmap into h×w, e.g. 320×480
							// becomes 480×320.
							matrix.postRotate(-90);
							Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);
							imageDrawable = new BitmapDrawable(resizedBitmap);
							// The rotated copy is independent, so the source bitmap can be
							// recycled once it is made.
							bm.recycle();
						}
					} catch (OutOfMemoryError er) {
						// When memory runs out, the unrotated drawable is stored instead, so the
						// count can still reach imageCount.
						System.gc();
					}
				}
				// A null drawable is stored too, so a failed download still counts toward
				// imageCount.
				mImageList.add(new SoftReference<Drawable>(imageDrawable));
			}

			// The check is equality, so message 4 is posted once, when the last expected image
			// arrives; gallery order follows arrival order, not the order of the paths.
			if (mImageList.size() == imageCount) {
				Message msg = new Message();
				msg.what = 4;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 图片展示的适配器
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			return mImageList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A soft reference can be cleared under memory pressure, and a null may have been
			// stored; either way get() returns null and the item shows no image.
			Drawable drawable = mImageList.get(position).get();
			ImageView i;
			if (convertView == null) {
				i = new ImageView(mContext);
			} else {
				i = (ImageView) convertView;
			}
			i.setImageDrawable(drawable);
			i.setAdjustViewBounds(true);
			i.setScaleType(ScaleType.FIT_XY);
			// Only exact matches count: 240×320 gives 85 px, 320×480 gives 100 px, and anything
			// else, including 320×240 in landscape, gives 185 px.
			if (screenWidth == 240 && screenHeight == 320) {
				i.setLayoutParams(new Gallery.LayoutParams(85,
						LayoutParams.WRAP_CONTENT));
			} else if (screenWidth == 320 && screenHeight == 480) {
				i.setLayoutParams(new Gallery.LayoutParams(100,
						LayoutParams.WRAP_CONTENT));
			} else {
				i.setLayoutParams(new Gallery.LayoutParams(185,
						LayoutParams.WRAP_CONTENT));
			}
			return i;
		}
	}

	/**
	 * Install, uninstall and replace events all refresh the button to match the new package state.
	 */
	public void onInstalled() {
		setDownloadBtn();
	}

	public void onUninstalled() {
		setDownloadBtn();
	}

	public void onReplaced() {
		setDownloadBtn();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume; requestData itself skips the fetch once details exist or
		// while a fetch is still running.
		requestData(mAppid);
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		if (null != mTask) {
			// Because the detail task is an AsyncTask, cancel(true) also interrupts its background
			// thread if it is running.
			mTask.cancel(true);
		}
		for (int i = 0; i < tasks.size(); i++) {
			tasks.get(i).cancel(true);
		}
		if (null != mImageList) {
			for (int i = 0; i < mImageList.size(); i++) {
				Drawable d = mImageList.get(i).get();
				// A cleared reference returns null, which fails instanceof and is skipped; bitmaps
				// that are already recycled are left alone.
				if (d instanceof BitmapDrawable) {
					if (null != d) {
						BitmapDrawable item = (BitmapDrawable) d;
						if (!item.getBitmap().isRecycled()) {
							item.getBitmap().recycle();
						}
					}
				}
			}
			// Clearing the list empties it, so any adapter still attached reports a count of 0.
			mImageList.clear();
		}
		tasks.clear();
		System.gc();
		super.onDestroy();
	}
}
