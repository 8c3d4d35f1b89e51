package com.quararex.function;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The volume animation's frames and where VolumeView draws them: centred across the dialog's base
 * and in the height above the buttons.
 */
public class UiResources extends ResourceLoader
{
	public static int animationLeft = 0;
	public static int animationTop = 0;
	private static int animationWidth = 0;
	private static int animationHeight = 0;
	private static int buttonHeight = 0;

	public static Bitmap loadBitmap(Context context, String name)
	{
		return BitmapFactory.decodeResource(context.getResources(), id(context, name, "drawable"));
	}

	public static void setAnimationSize(int width, int height)
	{
		animationWidth = width;
		animationHeight = height;
		place();
	}

	public static void setButtonHeight(int height)
	{
		buttonHeight = height;
		place();
	}

	static void place()
	{
		animationLeft = (baseWidth - animationWidth) / 2;
		animationTop = (baseHeight - buttonHeight - animationHeight) / 2;
	}
}
