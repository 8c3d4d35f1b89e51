/*
 * Shows alert dialogs and long toasts using a stored Context. Each show method first overwrites
 * the shared title, message and listener fields, then buildTipDialog reads them to create a new
 * dialog. The fields therefore hold only the most recent call's values.
 */
package com.quararex.lib.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class MessageBox {
	
	private Context mContext;
	private String mstrTitle;
	private String mstrInfo;
	private android.content.DialogInterface.OnClickListener mDialogConfirmListener;
	private android.content.DialogInterface.OnClickListener mDialogCancleListener;
	

	public MessageBox(Context ctx)
	{
		mContext = ctx;
	}
	
	private Dialog buildTipDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mstrTitle);
		builder.setMessage(mstrInfo);
		
		// A button is added only for a non-null listener, so a tip dialog given a null listener
		// has no buttons at all.
		if (null != mDialogConfirmListener)
		{
			builder.setPositiveButton("确定", mDialogConfirmListener);
		}
		if (null != mDialogCancleListener)
		{
			builder.setNegativeButton("取消", mDialogCancleListener);
		}
			
		return builder.create();	
	}
	
	public void showTipDialog(String strTitle, 
			   String strInfo, DialogInterface.OnClickListener DialogConfirmListener)
	{
		mDialogConfirmListener = DialogConfirmListener;
		// Cleared so a cancel button from an earlier showConfirmDialog call does not carry over to
		// this tip dialog.
		mDialogCancleListener = null;
		mstrTitle = strTitle;
		mstrInfo = strInfo;
		buildTipDialog().show();
	}

	public void showConfirmDialog(String strTitle, 
								  String strInfo,
								  DialogInterface.OnClickListener DialogConfirmListener,
								  DialogInterface.OnClickListener DialogCancleListener)
	{
		mDialogConfirmListener = DialogConfirmListener;
		mDialogCancleListener = DialogCancleListener;
		mstrTitle = strTitle;
		mstrInfo = strInfo;
		buildTipDialog().show();
	}

	public void showToast(String strMessage)
	{
		Toast.makeText(mContext, strMessage, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Static variant for callers without a MessageBox instance; it uses the Context passed in.
	 */
	public static void showToast(Context ctx, String strMessage)
	{
		Toast.makeText(ctx, strMessage, Toast.LENGTH_LONG).show();
	}
}
