package com.quararex.voice.recognition.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.quararex.function.SndaError;
import com.quararex.function.SndaResult;

import java.util.ArrayList;

/**
 * The dialog's handler, on the main thread. SndaError sends what 1 (no network) and 999 (the
 * server's decoder error), shown with the retry button, and 1000 (storage), shown with the cancel
 * button only; obj is the text. The Recognizer sends VOLUME (arg1 = level in thousandths, obj = the
 * VolumeView), RECOGNIZING when it ended the recording itself, RESULT (obj = the results) and END
 * (obj = the SndaError for the listener).
 */
public class AsrHandler extends Handler
{
	public static final int VOLUME = 2;
	public static final int RECOGNIZING = 3;
	public static final int RESULT = 4;
	public static final int END = 5;
	private final SndaAsrDialog dialog;

	public AsrHandler(SndaAsrDialog dialog)
	{
		super(Looper.getMainLooper());
		this.dialog = dialog;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case 1:
		case 999:
			showError((String) msg.obj, SndaAsrDialog.STATE_RETRY);
			break;
		case 1000:
			// Nothing follows a storage error: the recognition ends as the dialog's cancel ends it.
			if (SndaAsrDialog.recognizer != null)
			{
				SndaAsrDialog.recognizer.finish(true, 1);
			}
			SndaAsrDialog.stopRecognizeTask();
			showError((String) msg.obj, SndaAsrDialog.STATE_CANCEL);
			break;
		case VOLUME:
			VolumeView view = (VolumeView) msg.obj;
			view.setVolumeValue(msg.arg1 / 1000f);
			view.invalidate();
			break;
		case RECOGNIZING:
			// Only cancel is left to press while the server works, as after the user's stop.
			SndaAsrDialog.recording = false;
			SndaAsrDialog.setButtonState(SndaAsrDialog.STATE_CANCEL);
			if (SndaAsrDialog.volumeView != null)
			{
				SndaAsrDialog.volumeView.setVisibility(View.GONE);
			}
			SndaAsrDialog.setHintText("正在识别...");
			dialog.startProgressAnimation();
			break;
		case RESULT:
			if (SndaAsrDialog.progressLayout != null)
			{
				SndaAsrDialog.progressLayout.setVisibility(View.GONE);
			}
			SndaAsrDialog.sendResult((ArrayList<SndaResult>) msg.obj, true);
			break;
		case END:
			dialog.sendError((SndaError) msg.obj);
			break;
		}
	}

	private void showError(String text, int state)
	{
		SndaAsrDialog.recording = false;
		if (SndaAsrDialog.volumeView != null)
		{
			SndaAsrDialog.volumeView.setVisibility(View.GONE);
		}
		SndaAsrDialog.setErrorMessage(text, true);
		SndaAsrDialog.setAlertVisible(true);
		SndaAsrDialog.setButtonState(state);
	}
}
