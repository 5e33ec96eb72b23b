/*
 * Checks the codecs that MediaFormats hands out: u-law against fixed G.711 bytes, linear as a
 * plain copy of the requested range, and GSM as having no codec.
 */
package com.dg.audio.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.dg.iax.MediaFormats;

import org.junit.Test;

/**
 * The codecs of MediaFormats over 16-bit big-endian signed linear samples.
 */
public class ULawTest {

	@Test
	public void uLawIsG711() {
		Codec ulaw = MediaFormats.codec(MediaFormats.ULAW);
		// 0, 32767, -32768, 1000, -1000
		byte[] linear = { 0, 0, 0x7F, (byte) 0xFF, (byte) 0x80, 0, 0x03, (byte) 0xE8, (byte) 0xFC, 0x18 };
		byte[] encoded = { (byte) 0xFF, (byte) 0x80, 0x00, (byte) 0xCE, 0x4E };
		assertArrayEquals(encoded, ulaw.encode(linear, 0, linear.length));
		// 0, 32124, -32124, 988, -988
		byte[] decoded = { 0, 0, 0x7D, 0x7C, (byte) 0x82, (byte) 0x84, 0x03, (byte) 0xDC, (byte) 0xFC, 0x24 };
		// Decoding returns the middle of each step, not the input, so 32767 comes back as 32124.
		assertArrayEquals(decoded, ulaw.decode(encoded, 0, encoded.length));
	}

	@Test
	public void linearKeepsTheSamplesAndOtherFormatsHaveNoCodec() {
		byte[] linear = { 1, 2, 3, 4 };
		// Start 1 and length 2 select the bytes 2 and 3, so the offset is honoured.
		assertArrayEquals(new byte[] { 2, 3 }, MediaFormats.codec(MediaFormats.LIN16).encode(linear, 1, 2));
		assertNull(MediaFormats.codec(MediaFormats.GSM));
	}
}
