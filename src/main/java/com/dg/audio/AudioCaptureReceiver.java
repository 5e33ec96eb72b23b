/*
 * Callback the capture thread calls with each block; that same array is then refilled.
 */
package com.dg.audio;

public interface AudioCaptureReceiver {
	void capturedSamples(byte[] samples);
}
