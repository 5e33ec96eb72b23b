/*
 * Pass-through codec: encode and decode both copy bytes start to start+len unchanged into a new
 * len-byte array.
 */
package com.dg.audio.codec;

public class Linear implements Codec {
	public String name() { return "Signed Linear 16bit"; }

	public byte[] encode(byte[] samples, int start, int len) {
		byte[] encodedSamples = new byte[len];
		// A range past the array end makes arraycopy throw.
		System.arraycopy(samples, start, encodedSamples, 0, len);
		return encodedSamples;
	}

	public byte[] decode(byte[] samples, int start, int len) {
		byte[] decodedSamples = new byte[len];
		System.arraycopy(samples, start, decodedSamples, 0, len);
		return decodedSamples;
	}
}
