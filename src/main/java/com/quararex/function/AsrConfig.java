package com.quararex.function;

/**
 * Recording settings of one recognition: audio format, the speech level, when recording ends and
 * how long the server may take.
 */
public class AsrConfig
{
	/** 16-bit mono samples a second. */
	public int sampleRate = 16000;
	/** Length of one read from the microphone, in ms. */
	public int frameTime = 20;
	/** Root mean square level, 0 to 1, from which a frame counts as speech. */
	public float speechLevel = 0.02f;
	/** Silence after speech that ends the recording, in ms. */
	public int silenceTimeout = 1500;
	/** Longest recording, in ms. */
	public int maxRecordTime = 20000;
	/** Connect and read timeout of the server, in ms. */
	public int serverTimeout = 10000;
}
