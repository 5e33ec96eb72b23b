/*
 * Drives a Peer by hand. Wire records every frame the phone sends without forwarding it, and
 * receive() serializes a frame with chosen header fields plus extra elements and feeds the bytes
 * to receivedData. Recorder collects the listener callbacks, and call() and answer() bring a call
 * to a known state. local takes the phone's call number from the NEW, while remote rises once per
 * call so each call gets a fresh PBX number.
 */
package com.dg.iax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dg.Lines;
import com.dg.iax.frames.ControlFrame;
import com.dg.iax.frames.FrameComposer;
import com.dg.iax.frames.FullFrame;
import com.dg.iax.frames.IAXFrame;
import com.dg.iax.frames.VoiceFrame;
import com.dg.iax.infoElements.AuthMethodsIE;
import com.dg.iax.infoElements.FormatIE;
import com.dg.iax.infoElements.IAXUnknownIE;
import com.dg.iax.infoElements.InfoElement;
import com.dg.iax.infoElements.RRLossIE;
import com.dg.iax.infoElements.RefreshIE;
import com.dg.iax.infoElements.UTF8IE;

import java.io.ByteArrayOutputStream;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules that keep calls and registrations going, with the test in the PBX's place: it hands
 * the phone each frame as its socket would, and reads what the phone sends.
 */
public class CallTest {
	private final Recorder listener = new Recorder();
	private Wire wire;
	private Peer peer;
	/**
	 * remote starts at 100 and call() raises it before the first reply, so the first call's PBX
	 * number is 101.
	 */
	private int local, remote = 100;

	@Before
	public void connect() throws Exception {
		wire = new Wire(false);
		peer = new Peer(listener, wire, "6500", "CHANGE_ME");
	}

	@After
	public void close() throws Exception {
		if (peer != null) peer.close();
		// Waits until UDP 4569 can be bound again, so the next test's socket does not collide.
		Lines.awaitPortFree(4569);
	}

	/**
	 * Only the header and the frame's own elements come from serialize. The extra elements are
	 * appended raw after them, so an empty helper frame can carry any elements.
	 */
	private void receive(FullFrame frame, int outSeqno, int inSeqno, InfoElement... elements) {
		frame.sourceCallNo = remote;
		frame.destinationCallNo = local;
		frame.outSeqno = outSeqno;
		frame.inSeqno = inSeqno;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] header = frame.serialize();
		bytes.write(header, 0, header.length);
		for (InfoElement element : elements) {
			byte[] data = element.serialize();
			bytes.write(data, 0, data.length);
		}
		peer.receivedData(bytes.toByteArray());
	}

	private static IAXFrame iax(int subclass, long timestamp) {
		// The PING is only a source of an empty IAX frame: replacing subclass and timestamp turns
		// it into any IAX message, for example iax(7, 10).
		IAXFrame frame = FrameComposer.ping();
		frame.subclass = subclass;
		frame.timestamp = timestamp;
		return frame;
	}

	private FullFrame call() throws Exception {
		peer.call("6400", "6500", "Teste");
		// Waits for the NEW (type 6, subclass 1). Its source call number becomes the destination
		// of every reply sent through receive().
		FullFrame newCall = wire.next(6, 1);
		local = newCall.sourceCallNo;
		remote++;
		return newCall;
	}

	/** A call that the PBX has accepted with u-law and answered; the PBX's next OSeqno is 2. */
	private void answer() throws Exception {
		call();
		// inSeqno 1 tells the phone that its frame 0, the NEW, has arrived. The PBX's own frames
		// then count 0 and 1.
		receive(iax(7, 10), 0, 1, new FormatIE(MediaFormats.ULAW));
		ControlFrame answer = new ControlFrame();
		answer.subclass = 4;
		answer.timestamp = 11;
		receive(answer, 1, 1);
		listener.await("answered");
	}

	/** Has the call send n DTMF digits, each a full frame that waits for its acknowledgement. */
	private void dtmf(int n) throws Exception {
		// All digits are queued before any is read back, so n frames are outstanding together.
		for (int i = 0; i < n; i++) listener.call.dtmf('5');
		for (int i = 0; i < n; i++) assertNotNull(wire.next(1, '5'));
	}

	@Test
	public void answersPingLagrqPokeAndUnknownSubclasses() throws Exception {
		call();
		receive(iax(2, 20), 0, 1);
		// PING draws a PONG with element 47, LAGRQ draws LAGRP with the LAGRQ's timestamp 21,
		// subclass 30 draws a PONG, and unknown subclass 22 draws UNSUPPORT naming 22.
		assertTrue(((IAXFrame) wire.next(6, 3)).getIEByType(47) instanceof RRLossIE);
		receive(iax(11, 21), 1, 1);
		assertEquals(21, wire.next(6, 12).timestamp);
		receive(iax(30, 22), 2, 1);
		assertNotNull(wire.next(6, 3));
		receive(iax(22, 23), 3, 1);
		assertEquals(22, ((IAXUnknownIE) ((IAXFrame) wire.next(6, 33)).getIEByType(23)).subclass());
	}

	@Test
	public void pongMeasuresTheRoundTrip() throws Exception {
		answer();
		listener.call.send(FrameComposer.ping());
		// The PONG echoes the timestamp of the phone's own PING. The next PING gives a reply to
		// wait for, so the PONG has been handled before roundTrip is read.
		receive(iax(3, wire.next(6, 2).timestamp), 2, 2);
		receive(iax(2, 30), 3, 2);
		wire.next(6, 3);
		assertTrue(peer.roundTrip < 1000);
	}

	@Test
	public void anAckEndsTheRetransmission() throws Exception {
		// A 5 ms roundTrip makes the NEW resend at once. Left unacknowledged for 600 ms, the call
		// counts as invalid and a later PING draws INVAL.
		peer.roundTrip = 5;
		call();
		assertTrue("resent on the timeout", wire.next(6, 1).retransmitted);
		Thread.sleep(600);
		receive(iax(2, 20), 0, 1);
		assertNotNull("unacknowledged NEW: the call is invalid", wire.next(6, 10));

		peer.roundTrip = 5;
		FullFrame newCall = call();
		// An ACK echoing the NEW's timestamp stops the resends, so after the same wait the call is
		// still alive and the PING draws a PONG.
		receive(iax(4, newCall.timestamp), 0, 1);
		Thread.sleep(600);
		receive(iax(2, 20), 0, 1);
		assertNotNull(wire.next(6, 3));
	}

	@Test
	public void acksAndVnaksReachTheFramesPastOSeqno255() throws Exception {
		answer();
		dtmf(250); // OSeqno 1 to 250
		receive(iax(4, 60), 2, 251);
		// With roundTrip at 2000, the resends checked below are expected from the VNAK, not from
		// the timer.
		peer.roundTrip = 2000;
		dtmf(10); // OSeqno 251 to 255, then 0 to 4
		// inSeqno 254 asks for everything from 254 onward across the wrap: 254, 255 and 0 to 4,
		// which is seven frames.
		receive(iax(18, 61), 2, 254);
		for (int outSeqno : new int[] { 254, 255, 0, 1, 2, 3, 4 }) {
			FullFrame resent = wire.next(1, '5');
			assertTrue(resent.retransmitted);
			assertEquals(outSeqno, resent.outSeqno);
		}
		// inSeqno 5 acknowledges everything up to 4 after the wrap. No DTMF may reappear within 3
		// s, although a 2000 ms roundTrip would otherwise resend it.
		receive(iax(4, 62), 2, 5);
		assertNull("all acknowledged", wire.next(1, '5', 3000));
	}

	@Test
	public void acknowledgesVoiceFramesAndSendsVoiceOnTheCallClock() throws Exception {
		answer();
		VoiceFrame voice = new VoiceFrame();
		voice.subclass = 4;
		voice.timestamp = 12;
		voice.samples = new byte[160];
		// The 160 u-law bytes decode to 320 linear bytes, which the listener records as "audio
		// 320".
		receive(voice, 2, 1);
		listener.await("audio 320");
		FullFrame ack;
		// Skips ACKs of earlier frames until the one that echoes the voice frame's timestamp 12.
		do ack = wire.next(6, 4); while (ack != null && ack.timestamp != 12);
		assertNotNull(ack);
		Thread.sleep(100);
		listener.call.sendAudio(new byte[320]);
		// Outgoing voice is stamped by the call's clock, so after the 100 ms sleep the timestamp
		// is at least 100.
		assertTrue(wire.next(2, 4).timestamp >= 100);
	}

	@Test
	public void sendsNoAudioAfterTheHangup() throws Exception {
		answer();
		listener.call.hangup();
		listener.call.sendAudio(new byte[320]);
		assertNull(wire.next(2, 4, 500));
	}

	@Test
	public void dropsFramesOutOfOrderAndAnswersRetransmittedOnesWithVnak() throws Exception {
		answer();
		// OSeqno 5 when 2 is expected is out of order and is dropped unanswered. The same frame
		// marked retransmitted draws a VNAK instead.
		receive(iax(2, 30), 5, 1);
		assertNull(wire.next(6, 3, 500));
		FullFrame ping = iax(2, 31);
		ping.retransmitted = true;
		receive(ping, 5, 1);
		assertNotNull(wire.next(6, 18));
	}

	@Test
	public void vnakResendsTheFrameAsItWas() throws Exception {
		answer();
		listener.call.dtmf('5');
		FullFrame dtmf = wire.next(1, '5');
		receive(iax(18, 40), 2, dtmf.outSeqno);
		FullFrame resent = wire.next(1, '5');
		assertTrue(resent.retransmitted);
		assertEquals(dtmf.outSeqno, resent.outSeqno);
		assertEquals(dtmf.timestamp, resent.timestamp);
	}

	@Test
	public void invalEndsTheCall() throws Exception {
		answer();
		receive(iax(10, 50), 2, 2);
		// After INVAL the call is gone, so a PING on it draws no PONG, and answer() can then set
		// up a new call.
		receive(iax(2, 51), 2, 2);
		assertNull(wire.next(6, 3, 500));
		remote--; // the PBX gives the next call the number that it freed
		answer();
	}

	@Test
	public void reRegistersAt80PercentOfTheRefreshUntilClosed() throws Exception {
		// Threads alive before the test. Any new non-daemon thread still running after close fails
		// the test.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		peer.register();
		local = wire.next(6, 13).sourceCallNo;
		// This frame offers MD5 with challenge "123", and the phone must answer with a second
		// REGREQ that carries an MD5 result.
		receive(iax(14, 5), 0, 1, new UTF8IE(InfoElement.USERNAME, "6500"),
				new AuthMethodsIE(AuthMethodsIE.MD5), new UTF8IE(InfoElement.CHALLENGE, "123"));
		assertNotNull(((IAXFrame) wire.next(6, 13)).getIEByType(InfoElement.MD5_RESULT));
		// With a refresh of 1, the next REGREQ at 80% falls inside the 2 s wait. After close, none
		// may arrive within 1.5 s.
		receive(iax(15, 6), 1, 2, new UTF8IE(InfoElement.USERNAME, "6500"), new RefreshIE(1));
		listener.await("registered");
		assertNotNull(wire.next(6, 13, 2000));
		peer.close();
		peer = null;
		assertNull(wire.next(6, 13, 1500));
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			assertTrue(thread + " still runs", before.contains(thread) || thread.isDaemon());
		}
	}
}
