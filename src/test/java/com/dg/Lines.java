package com.dg;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The lines that a test waits for: printed by the code under test, or recorded by a listener.
 */
public class Lines {
	/**
	 * Guarded by this object's monitor, which await also waits on.
	 */
	private final List<String> lines = new ArrayList<String>();

	public synchronized void add(String line) {
		lines.add(line);
		// Wakes any await so it can look again.
		notifyAll();
	}

	public synchronized boolean has(String text) {
		return find(text) >= 0;
	}

	private int find(String text) {
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).contains(text)) return i;
		}
		return -1;
	}

	/** Waits up to 5 seconds for a line that contains the text, and takes it from the lines. */
	public synchronized void await(String text) throws InterruptedException {
		// The deadline is fixed once; each wakeup recomputes what is left, since wait also returns
		// for unrelated lines.
		long end = System.currentTimeMillis() + 5000;
		while (find(text) < 0) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) throw new AssertionError("No line with \"" + text + "\" in " + lines);
			wait(left);
		}
		// Only the first match is removed, so a repeated line can be awaited again.
		lines.remove(find(text));
	}

	/** Copies what System.out prints into these lines; returns the System.out to put back. */
	public PrintStream captureOut() throws Exception {
		final PrintStream out = System.out;
		// Autoflush PrintStream; bytes are collected per line and decoded as UTF-8, so characters
		// split across writes stay whole.
		System.setOut(new PrintStream(new OutputStream() {
			private final ByteArrayOutputStream line = new ByteArrayOutputStream();

			@Override
			public synchronized void write(int b) {
				// Still echoed to the real console.
				out.write(b);
				// Lines split on '\n' only; a '\r' stays in the text.
				if (b != '\n') line.write(b);
				else {
					add(new String(line.toByteArray(), StandardCharsets.UTF_8));
					line.reset();
				}
			}
		}, true, "UTF-8"));
		return out;
	}

	/** Waits up to 5 seconds for the UDP port to be free: a socket closed while another thread receives on it frees the port a moment later. */
	public static void awaitPortFree(int port) throws InterruptedException {
		// 100 tries × 50 ms is the 5 seconds.
		for (int tries = 0;; tries++) {
			try {
				// Binding and closing at once proves the port is free.
				new DatagramSocket(port).close();
				return;
			} catch (SocketException e) {
				if (tries == 100) throw new AssertionError("Port " + port + " still in use");
				Thread.sleep(50);
			}
		}
	}
}
