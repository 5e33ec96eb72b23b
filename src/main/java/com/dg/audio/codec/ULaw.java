/*
 * Encoding takes the sign out, clips and biases the magnitude, then packs a 3-bit segment and a
 * 4-bit step under the sign bit and inverts the byte. Decoding undoes each step and returns the
 * middle of the step.
 */
package com.dg.audio.codec;

/**
 * ITU-T G.711 u-law: each 16-bit big-endian signed linear sample becomes one byte and back.
 */
public class ULaw implements Codec {
	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;

	public String name() { return "uLaw"; }

	public byte[] encode(byte[] samples, int start, int len) {
		// Each output byte takes two input bytes, so an odd len drops its last byte.
		byte[] encodedSamples = new byte[len / 2];
		for (int i = 0; i < encodedSamples.length; i++) {
			int sample = (short) ((samples[start + 2 * i] << 8) | (samples[start + 2 * i + 1] & 0xFF));
			int sign = (sample >> 8) & 0x80;
			if (sign != 0) sample = -sample;
			if (sample > CLIP) sample = CLIP;
			sample += BIAS;
			int exponent = 7;
			// The segment is the highest set bit from 14 down to 8. For 1000, 1000+132 = 1132 has
			// bit 10 highest, which gives exponent 3 and mantissa (1132>>6)&15 = 1, so the byte is
			// ~0x31 = 0xCE.
			for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
			int mantissa = (sample >> (exponent + 3)) & 0x0F;
			encodedSamples[i] = (byte) ~(sign | (exponent << 4) | mantissa);
		}
		return encodedSamples;
	}

	public byte[] decode(byte[] samples, int start, int len) {
		byte[] decodedSamples = new byte[len * 2];
		for (int i = 0; i < len; i++) {
			int ulaw = ~samples[start + i] & 0xFF;
			// 0xCE inverts to 0x31, ((1<<3)+132)<<3 = 1120, and 1120 - 132 gives 988.
			int magnitude = ((((ulaw & 0x0F) << 3) + BIAS) << ((ulaw & 0x70) >> 4)) - BIAS;
			int sample = (ulaw & 0x80) != 0 ? -magnitude : magnitude;
			decodedSamples[2 * i] = (byte) (sample >> 8);
			decodedSamples[2 * i + 1] = (byte) sample;
		}
		return decodedSamples;
	}
}
