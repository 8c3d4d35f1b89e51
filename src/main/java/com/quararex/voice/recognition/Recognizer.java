package com.quararex.voice.recognition;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.quararex.function.AsrClient;
import com.quararex.function.AsrConfig;
import com.quararex.function.SndaError;
import com.quararex.function.SndaResult;
import com.quararex.sdk.SdkInfo;
import com.quararex.voice.recognition.ui.AsrHandler;
import com.quararex.voice.recognition.ui.SndaAsrDialog;
import com.quararex.voice.recognition.ui.VolumeView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One recognition: records 16-bit mono audio from the microphone on recordThread and shows its
 * volume, until the user's stop (finish), silence after speech ("端点检测超时") or the longest
 * recording ("录音时长超时"); keeps the recording in a file when the client's storage flag is "yes";
 * then sends the audio with the client's auth info to the server at its host and port and hands the
 * results, or the error, to the dialog's handler.
 *
 * Request: "QASR", auth text (writeUTF), sample rate, audio byte count, audio (16-bit little endian).
 * Answer: 0, result count, then text (writeUTF), start and end in ms for each; or 1 and a decoder
 * error id. All numbers are big-endian ints.
 */
public class Recognizer implements Runnable
{
	public Thread recordThread = null;
	private final Handler handler;
	private final AsrConfig config;
	private final AsrClient client;
	private final ArrayList<SndaResult> results;
	private final VolumeView volumeView;
	private final AudioRecord audioRecord;
	private FileOutputStream recordFile = null;
	private final CountDownLatch released = new CountDownLatch(1);
	private volatile boolean stopped = false;
	private volatile boolean cancelled = false;

	public Recognizer(SndaAsrDialog dialog, Context context, AsrConfig config, AsrClient client,
			ArrayList<SndaResult> results, VolumeView volumeView) throws SndaError, FileNotFoundException
	{
		this.handler = dialog.handler;
		this.config = config;
		this.client = client;
		this.results = results;
		this.volumeView = volumeView;
		if ("yes".equals(client.getStorageFlag()))
		{
			File file = new File(context.getExternalFilesDir(null), "asr_" + System.currentTimeMillis() + ".pcm");
			recordFile = new FileOutputStream(file);
		}
		int size = Math.max(AudioRecord.getMinBufferSize(config.sampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), config.sampleRate * config.frameTime / 250);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, config.sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
		{
			audioRecord.release();
			closeFile();
			throw new SndaError("录音设备不可用");
		}
	}

	public void start()
	{
		recordThread = new Thread(this, "asr-record");
		recordThread.start();
	}

	/**
	 * Ends the recording: finishcode 0 recognizes what was recorded, 1 drops it and reports nothing.
	 * wait true returns only once the microphone is released (at most a second).
	 */
	public void finish(boolean wait, int finishcode)
	{
		if (finishcode == 1)
		{
			cancelled = true;
		}
		stopped = true;
		if (wait && recordThread != null)
		{
			try
			{
				released.await(1, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public void run()
	{
		ByteArrayOutputStream audio = new ByteArrayOutputStream();
		String reason = null;
		try
		{
			reason = record(audio);
		}
		catch (IOException e)
		{
			// The recording file could not be written.
			if (!cancelled)
			{
				send(AsrHandler.END, new SndaError(0, true));
			}
			return;
		}
		finally
		{
			audioRecord.stop();
			audioRecord.release();
			closeFile();
			released.countDown();
		}
		if (cancelled)
		{
			return;
		}
		if (reason != null)
		{
			send(AsrHandler.RECOGNIZING, null);
			send(AsrHandler.END, new SndaError(reason));
		}
		recognize(audio.toByteArray());
	}

	/**
	 * Returns the text of the timeout that ended the recording, or null for finish.
	 */
	private String record(ByteArrayOutputStream audio) throws IOException
	{
		int rate = config.sampleRate;
		short[] frame = new short[rate * config.frameTime / 1000];
		byte[] bytes = new byte[frame.length * 2];
		long count = 0;
		long lastSpeech = -1;
		audioRecord.startRecording();
		while (!stopped)
		{
			int n = audioRecord.read(frame, 0, frame.length);
			if (n < 0)
			{
				return null;
			}
			double sum = 0;
			for (int i = 0; i < n; i++)
			{
				bytes[2 * i] = (byte) frame[i];
				bytes[2 * i + 1] = (byte) (frame[i] >> 8);
				sum += (double) frame[i] * frame[i];
			}
			audio.write(bytes, 0, 2 * n);
			if (recordFile != null)
			{
				recordFile.write(bytes, 0, 2 * n);
			}
			count += n;
			double level = n == 0 ? 0 : Math.sqrt(sum / n) / 32768;
			// The meter shows -60 dB to 0 dB.
			double meter = Math.max(0, 1 + Math.log10(Math.max(level, 1e-6)) / 3);
			handler.obtainMessage(AsrHandler.VOLUME, (int) (meter * 1000), 0, volumeView).sendToTarget();
			if (level >= config.speechLevel)
			{
				lastSpeech = count;
			}
			else if (lastSpeech >= 0 && (count - lastSpeech) * 1000 / rate >= config.silenceTimeout)
			{
				return "端点检测超时";
			}
			if (count * 1000 / rate >= config.maxRecordTime)
			{
				return "录音时长超时";
			}
		}
		return null;
	}

	private void recognize(byte[] audio)
	{
		ArrayList<SndaResult> list = new ArrayList<SndaResult>();
		int error = -1;
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress(client.getHost(), client.getPort()), config.serverTimeout);
			socket.setSoTimeout(config.serverTimeout);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			out.writeBytes("QASR");
			out.writeUTF(client.getAuthInfo());
			out.writeInt(config.sampleRate);
			out.writeInt(audio.length);
			out.write(audio);
			out.flush();
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			if (in.readInt() != 0)
			{
				error = in.readInt();
			}
			else
			{
				for (int i = in.readInt(); i > 0; i--)
				{
					list.add(new SndaResult(in.readUTF(), in.readInt(), in.readInt()));
				}
			}
		}
		catch (IOException | IllegalArgumentException e)
		{
			if (SdkInfo.debug)
				e.printStackTrace();
			if (!cancelled)
			{
				send(AsrHandler.END, new SndaError(1));
			}
			return;
		}
		if (cancelled)
		{
			return;
		}
		if (error >= 0)
		{
			send(AsrHandler.END, new SndaError(0, error));
			return;
		}
		results.clear();
		results.addAll(list);
		send(AsrHandler.RESULT, results);
	}

	private void send(int what, Object obj)
	{
		handler.obtainMessage(what, obj).sendToTarget();
	}

	private void closeFile()
	{
		if (recordFile != null)
		{
			try
			{
				recordFile.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
