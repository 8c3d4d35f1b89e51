/*
 * Exception that describes a recognition failure through a message, an error code and an exception
 * type. The numeric constructors look up text in ErrorMessages tables and offset the id into a
 * code range. Creating one of those also posts the message to SndaAsrDialog's handler when a
 * dialog instance exists, so constructing the object has a UI side effect.
 */
package com.quararex.function;

import android.os.Message;

import com.quararex.voice.recognition.ui.SndaAsrDialog;

public class SndaError extends Exception
{
	private String message = "";
	private int typeNone = 0;
	private int typeDefault = 1;
	private int typeTimeout = 2;
	private int typeStop = 3;
	private int typeCancel = 4;
	private int exceptionType;
	private int errCode = -1;
	public SndaError(int errID)
	{
		// An out-of-range id leaves the message empty but still sets the code, so id 5 gives 1005
		// whatever the table holds; what=1 tags the posted message.
		if (errID>=0 && errID< ErrorMessages.none.length)
			message = ErrorMessages.none[errID];
		errCode = errID + 1000;
		Message m=new Message();
		m.what=1;
		m.arg1=1;
		m.obj = message;
		if(SndaAsrDialog.getInstance()!=null){
			SndaAsrDialog.getInstance().handler.sendMessage(m);
		}
	}
	public SndaError(int errID,int decoder_error_id)
	{
		// Uses the messages table with a 2000 offset, so decoder id 3 gives 2003, and posts
		// what=999.
		if (decoder_error_id>=0 &&decoder_error_id< ErrorMessages.messages.length)
			message = ErrorMessages.messages[decoder_error_id];
		errCode = decoder_error_id + 2000;
		exceptionType = typeNone;
		Message m= new Message();
		m.what=999;
		m.arg1=1;
		m.obj = message;
		if(SndaAsrDialog.getInstance()!=null){
			SndaAsrDialog.getInstance().handler.sendMessage(m);
		}
	}
	
	public SndaError(String str)
    {
        String vad_timeout = "端点检测超时";
        String speech_timeout = "录音时长超时";
        String stop = "用户按下完成键结束服务";
        String cancel = "用户按下取消键结束服务";
        // The two timeout phrases get type timeout and codes 1008 and 1009. Stop and cancel only
        // set the type and keep code -1. Any other text keeps type 0.
        if (str.equals(vad_timeout))
        {
        	this.exceptionType = typeTimeout;
        	this.errCode =1008;
        }
        else if (str.equals(speech_timeout))
        {
            this.exceptionType = typeTimeout;
            this.errCode = 1009;
        }
        else if (str.equals(cancel))
        {
            this.exceptionType = typeCancel;
        }
        else if (str.equals(stop))
        {
            this.exceptionType = typeStop;
        }

        this.message = str;
    }

	/**
	 * Keeps code -1 and type 0, and posts nothing to the dialog.
	 */
	public SndaError(Exception e)
	{
		this.message = e.toString();
	}
	public final String toString()
	{
		return message + ".";
	}
	public int getExceptionType()
	{
		return exceptionType;
	}

	/**
	 * Same lookup and 1000 offset as the single-id constructor, but it marks the type as default
	 * and posts what=1000.
	 */
	public SndaError(int errID,boolean ASR_FLAG)
	{
		if (errID>=0 &&errID< ErrorMessages.none.length)
			message = ErrorMessages.none[errID];
		errCode = errID + 1000;
		exceptionType = typeDefault;
		Message m= new Message();
		m.what=1000;
		m.arg1=1;
		m.obj = message;
		if(SndaAsrDialog.getInstance()!=null){
			SndaAsrDialog.getInstance().handler.sendMessage(m);
		}
	}

	public int getErrCode()
	{
		return errCode;
	}
}
