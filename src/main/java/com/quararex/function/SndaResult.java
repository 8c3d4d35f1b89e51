/*
 * Holds one recognized text segment with its start and end times, as delivered in lists to
 * SndaAsrListener.onResults.
 */
package com.quararex.function;

public class SndaResult
{
	private String text;
	private int startTime = -1;
	private int endTime = -1;
	public SndaResult(String recognizedText, int start_time, int end_time)
	{
		text = recognizedText;
		startTime = start_time;
		endTime = end_time;
	}
	public String getText()
	{
		return this.text;
	}
	public int getStartTimeStamp()
	{
		return this.startTime;
	}
	public int getEndTimeStamp()
	{
		return this.endTime;
	}
}
