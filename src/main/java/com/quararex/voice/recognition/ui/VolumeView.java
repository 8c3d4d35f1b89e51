/*
 * Draws a recording volume meter as stacked bitmaps. The constructor loads ten frames and stores
 * the animation size and button height in UiResources for other code to read. setVolumeValue
 * stores a level that is capped at 1, and onDraw picks which overlay frames to draw from that
 * level. After ReleaseMemory the bitmaps are recycled and onDraw draws nothing.
 */
package com.quararex.voice.recognition.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.quararex.config.DebugConfig;
import com.quararex.function.UiResources;

public class VolumeView extends View {
	/**
	 * Index 0 is the background and is drawn on every frame. Index 1 is drawn for any positive
	 * level.
	 */
	private Bitmap[] baseFrames = new Bitmap[2];
	/**
	 * There is one frame per volume band above 0.1, from the lowest band at index 0 to the highest
	 * at index 7.
	 */
	private Bitmap[] levelFrames = new Bitmap[8];
	private Paint paint;
	/**
	 * Only the upper end is capped. Zero, negative and NaN values are kept as they are, so onDraw
	 * draws only the background for them.
	 */
	private float volumeLevel;
	private Context context = null;
	private boolean released = false;

	public VolumeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		released = false;
		if (DebugConfig.debug) {
			System.out.println("vloumeview loadDrawable in ...");
		}
		baseFrames[0] = UiResources.loadBitmap(this.context,
				"recorder_animation_00");
		baseFrames[1] = UiResources.loadBitmap(this.context,
				"recorder_animation_01");

		levelFrames[0] = UiResources.loadBitmap(this.context,
				"recorder_animation_02");
		levelFrames[1] = UiResources.loadBitmap(this.context,
				"recorder_animation_03");
		levelFrames[2] = UiResources.loadBitmap(this.context,
				"recorder_animation_04");
		levelFrames[3] = UiResources.loadBitmap(this.context,
				"recorder_animation_05");
		levelFrames[4] = UiResources.loadBitmap(this.context,
				"recorder_animation_06");
		levelFrames[5] = UiResources.loadBitmap(this.context,
				"recorder_animation_07");
		levelFrames[6] = UiResources.loadBitmap(this.context,
				"recorder_animation_08");
		levelFrames[7] = UiResources.loadBitmap(this.context,
				"recorder_animation_09");

		// The size of the first base frame becomes the shared animation size.
		UiResources.setAnimationSize(baseFrames[0].getWidth(),
				baseFrames[0].getHeight());

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) this.context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);

		Drawable buttonDrawable = UiResources.loadDrawable(this.context
				, "recorder_button_on");
		UiResources.setButtonHeight(buttonDrawable.getMinimumHeight());

	}

	/**
	 * This does not request a redraw itself. The new level appears on the next onDraw.
	 */
	public void setVolumeValue(float value) {
		volumeLevel = value;
		if (volumeLevel > 1.0F) {
			volumeLevel = 1.0F;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		// The released check stops drawing from touching bitmaps after ReleaseMemory has recycled
		// them.
		if (!released) {

			float offset;
			offset = UiResources.animationTop - 17.0F;
			if (DebugConfig.debug) {
				Log.e("", "x = " + UiResources.animationLeft + " ,y= " + offset);
				Log.e("",
						"Density = " + baseFrames[0].getDensity());
			}

			// Every frame is stretched into this one rect, so the layers line up exactly. The rect
			// takes its size from baseFrames[0].
			RectF rect = new RectF();
			rect.left = UiResources.animationLeft;
			rect.right = UiResources.animationLeft
					+ baseFrames[0].getWidth();
			rect.top = offset;
			rect.bottom = offset
					+ baseFrames[0].getHeight();
			canvas.drawBitmap(baseFrames[0], null, rect, paint);
			// Overlay the level frame matching the current volume range
			if (volumeLevel > 0.0F && volumeLevel <= 0.1F) {
				// Each band has an exclusive lower bound and an inclusive upper bound. For
				// example, 0.1 falls here, while 0.15 falls in the next band and adds
				// levelFrames[0]. The 0.5 to 0.7 band covers two tenths, so both 0.55 and 0.65
				// draw levelFrames[4]. A value of 1.5 is capped to 1.0 and draws levelFrames[7].
				canvas.drawBitmap(baseFrames[1], null, rect, paint);
			} else if (volumeLevel > 0.1F && volumeLevel <= 0.2F) {
				canvas.drawBitmap(baseFrames[1], null, rect, paint);
				canvas.drawBitmap(levelFrames[0], null, rect, paint);
			} else if (volumeLevel > 0.2F && volumeLevel <= 0.3F) {
				canvas.drawBitmap(baseFrames[1], null, rect, paint);
				canvas.drawBitmap(levelFrames[1], null, rect, paint);
			} else if (volumeLevel > 0.3F && volumeLevel <= 0.4F) {
				canvas.drawBitmap(baseFrames[1], null, rect, paint);
				canvas.drawBitmap(levelFrames[2], null, rect, paint);
			} else if (volumeLevel > 0.4F && volumeLevel <= 0.5F) {
				canvas.drawBitmap(baseFrames[1], null, rect, paint);
				canvas.drawBitmap(levelFrames[3], null, rect, paint);
			} else if (volumeLevel > 0.5F && volumeLevel <= 0.7F) {
				canvas.drawBitmap(baseFrames[1], null, rect, paint);
				canvas.drawBitmap(levelFrames[4], null, rect, paint);
			} else if (volumeLevel > 0.7F && volumeLevel <= 0.8F) {
				canvas.drawBitmap(baseFrames[1], null, rect, paint);
				canvas.drawBitmap(levelFrames[5], null, rect, paint);
			} else if (volumeLevel > 0.8F && volumeLevel <= 0.9F) {
				canvas.drawBitmap(baseFrames[1], null, rect, paint);
				canvas.drawBitmap(levelFrames[6], null, rect, paint);
			} else if (volumeLevel > 0.9F && volumeLevel <= 1.0F) {
				canvas.drawBitmap(baseFrames[1], null, rect, paint);
				canvas.drawBitmap(levelFrames[7], null, rect, paint);
			}
		}

	}

	public void ReleaseMemory() {
		// The flag is set before recycling so that a draw after this point skips the bitmaps. The
		// null checks mean a second call leaves the arrays as they are.
		released = true;

		for (int i = 0; i < baseFrames.length; i++) {
			if (baseFrames[i] != null) {
				baseFrames[i].recycle();
				baseFrames[i] = null;
			}
		}
		for (int i = 0; i < levelFrames.length; i++) {
			if (levelFrames[i] != null) {
				levelFrames[i].recycle();
				levelFrames[i] = null;
			}
		}
	}

}
