/*
 * Converts a byte range to a new encoded or decoded array, with a display name.
 */
package com.dg.audio.codec;

public interface Codec {
	String name();
	byte[] encode(byte[] samples, int start, int len);
	byte[] decode(byte[] samples, int start, int len);
}
