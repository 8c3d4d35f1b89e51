package com.quararex.function;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Loads the dialog's view and art by name from the package AsrClient.initResources names, and keeps
 * the dialog's base size, which places the volume animation (see UiResources).
 */
public class ResourceLoader
{
	static String packageName = null;
	static int baseWidth = 0;
	static int baseHeight = 0;

	public static View loadView(Context context, String name, ViewGroup root)
	{
		return LayoutInflater.from(context).inflate(id(context, name, "layout"), root);
	}

	public static Drawable loadDrawable(Context context, String name)
	{
		return context.getResources().getDrawable(id(context, name, "drawable"));
	}

	public static void setBaseSize(int width, int height)
	{
		baseWidth = width;
		baseHeight = height;
		UiResources.place();
	}

	static int id(Context context, String name, String type)
	{
		return context.getResources().getIdentifier(name, type, packageName);
	}
}
