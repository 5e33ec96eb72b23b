/*
 * Round-trips each frame kind through serialize and Frame.create, checking header bytes at fixed
 * offsets and the fields read back. It also feeds bytes that Frame.create must refuse.
 */
package com.dg.iax.frames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dg.iax.infoElements.CauseCodeIE;
import com.dg.iax.infoElements.UTF8IE;

import java.util.Arrays;

import org.junit.Test;

/**
 * Frames to bytes and back, in the layout of RFC 5456.
 */
public class FrameTest {

	@Test
	public void fullFrameHeaderAndInformationElements() {
		IAXFrame hangup = FrameComposer.hangup(16);
		hangup.sourceCallNo = 0x1234;
		hangup.destinationCallNo = 0x0567;
		hangup.retransmitted = true;
		hangup.timestamp = 0x01020304L;
		hangup.outSeqno = 7;
		hangup.inSeqno = 9;
		byte[] bytes = hangup.serialize();
		// 0x92 0x34 is 0x8000 | 0x1234, and 0x85 0x67 is the retransmit bit over 0x0567. Then come
		// the timestamp, OSeqno 7, ISeqno 9, type 6 and subclass 5. The first element has type 22
		// and length 20, the length of "Normal call clearing".
		assertArrayEquals(new byte[] { (byte) 0x92, 0x34, (byte) 0x85, 0x67, 1, 2, 3, 4, 7, 9, 6, 5, 22, 20 },
				Arrays.copyOf(bytes, 14));
		// The frame ends with element 42, of length 1, holding the code 16.
		assertArrayEquals(new byte[] { 42, 1, 16 }, Arrays.copyOfRange(bytes, bytes.length - 3, bytes.length));

		IAXFrame back = (IAXFrame) Frame.create(bytes);
		assertTrue(back.received());
		assertTrue(back.retransmitted);
		assertEquals(0x1234, back.sourceCallNo);
		assertEquals(0x0567, back.localCallNo());
		assertEquals(0x01020304L, back.timestamp);
		assertEquals(7, back.outSeqno);
		assertEquals(9, back.inSeqno);
		assertEquals(5, back.subclass);
		assertEquals("Normal call clearing", ((UTF8IE) back.getIEByType(22)).text());
		assertEquals(16, ((CauseCodeIE) back.getIEByType(42)).code());
	}

	@Test
	public void subclassesOver127GoAsPowersOfTwoWithTheCBit() {
		VoiceFrame voice = new VoiceFrame();
		// 256 is 2^8, so byte 11 is 0x80|8 = 0x88, and parsing shifts 1 left by 8 back to 256. A
		// new VoiceFrame's default subclass stays below 0x80 and is written as 4.
		voice.subclass = 256;
		voice.samples = new byte[] { 1, 2 };
		byte[] bytes = voice.serialize();
		assertEquals((byte) 0x88, bytes[11]);
		VoiceFrame back = (VoiceFrame) Frame.create(bytes);
		assertEquals(256, back.subclass);
		assertArrayEquals(voice.samples, back.samples);
		assertEquals(4, new VoiceFrame().serialize()[11]);
	}

	@Test
	public void miniFrame() {
		MiniFrame mini = new MiniFrame();
		mini.sourceCallNo = 5;
		mini.timestamp = 0xABCD;
		mini.samples = new byte[] { 9 };
		// Bit 15 clear in the first word marks a mini frame: 0x0005, then the 16-bit timestamp,
		// then the samples.
		assertArrayEquals(new byte[] { 0, 5, (byte) 0xAB, (byte) 0xCD, 9 }, mini.serialize());
		MiniFrame back = (MiniFrame) Frame.create(mini.serialize());
		assertEquals(0, back.type());
		assertEquals(5, back.sourceCallNo);
		assertEquals(0xABCD, back.timestamp);
		assertArrayEquals(mini.samples, back.samples);
	}

	@Test
	public void bytesThatAreNoFrame() {
		// A source of 0 means a meta frame. 0x80 starts a full frame, but 8 bytes are short of the
		// 12-byte header. Dropping the last byte leaves the cause-code element shorter than its
		// stated length.
		assertNull("meta frame", Frame.create(new byte[] { 0, 0, 0, 1, 2, 3 }));
		assertNull("short full frame", Frame.create(new byte[] { (byte) 0x80, 1, 0, 0, 0, 0, 0, 0 }));
		byte[] cut = FrameComposer.hangup(16).serialize();
		assertNull("element past the end", Frame.create(Arrays.copyOf(cut, cut.length - 1)));
	}
}
