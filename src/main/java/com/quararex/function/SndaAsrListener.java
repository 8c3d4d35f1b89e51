/*
 * Callback for speech recognition: it receives batches of results and an end notification carrying
 * an SndaError.
 */
package com.quararex.function;

import java.util.ArrayList;

public  interface SndaAsrListener
{
	  public void onEnd(SndaError error);
	  public void onResults(ArrayList<SndaResult>  results, boolean isLastResult);
}
