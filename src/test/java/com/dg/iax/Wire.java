package com.dg.iax;

import com.dg.iax.frames.Frame;
import com.dg.iax.frames.FullFrame;
import com.dg.net.UDPSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The phone's UDP socket that records each frame that the phone sends, and passes it on to the
 * PBX stand-in when the test has one.
 */
class Wire extends UDPSocket {
	private final BlockingQueue<Frame> sent = new LinkedBlockingQueue<Frame>();
	private final boolean toPbx;

	Wire(boolean toPbx) throws Exception {
		// PBX address from the webphone.pbx property, port 4569.
		super(InetAddress.getByName(System.getProperty("webphone.pbx")), 4569);
		this.toPbx = toPbx;
	}

	@Override
	public void send(byte[] data) throws IOException {
		// Each datagram is recorded decoded, whether or not it is passed on.
		sent.add(Frame.create(data));
		if (toPbx) super.send(data);
	}

	/** The next full frame of that type and subclass that the phone sends in the time given, or null. */
	FullFrame next(int type, int subclass, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Frames that do not match are discarded, so a later call of next cannot see them.
		for (Frame f; (f = sent.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			// type() is 0 for mini frames, so with a nonzero type the cast only reaches full
			// frames.
			if (f.type() == type && ((FullFrame) f).subclass == subclass) return (FullFrame) f;
		}
		return null;
	}

	FullFrame next(int type, int subclass) throws InterruptedException {
		return next(type, subclass, 3000);
	}
}
