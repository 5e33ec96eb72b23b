/*
 * Opens one audio input line and reads it on a background thread, handing each filled block of
 * bytes to a receiver. Devices are indexed by position among mixers whose first target line info
 * is a DataLine.Info, the same list devices() names, so an index from devices() selects that mixer
 * in open(). Calls go open, start, optionally samples or stop, then close; start and samples do
 * nothing until open succeeds. A fair lock guards the line, thread, receiver and block, and the
 * worker holds it around each read and delivery so none of them is swapped mid-read.
 */
package com.dg.audio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public class AudioCapture implements Runnable {
	private static AudioCapture instance;
	/**
	 * Created on the first call; later calls return that same object.
	 */
	public static AudioCapture instance() {
		if (instance == null)
			instance = new AudioCapture();

		return instance;
	}

	public static ArrayList<String> devices() {
		ArrayList<Mixer> mixers = captureMixers();
		ArrayList<String> result = new ArrayList<String>(mixers.size());
		Iterator<Mixer> it = mixers.iterator();
		while (it.hasNext()) {
			result.add(it.next().getMixerInfo().getName());
		}

		return result;
	}

	/**
	 * A mixer with no target lines, or whose first one is not a DataLine.Info, is left out, which
	 * shifts the indices of the mixers after it.
	 */
	private static ArrayList<Mixer> captureMixers() {
		Mixer.Info[] mixers = AudioSystem.getMixerInfo();
		ArrayList<Mixer> result = new ArrayList<Mixer>(mixers.length);
		for (int i = 0; i < mixers.length; i++) {
			Mixer m = AudioSystem.getMixer(mixers[i]);
			Line.Info[] lineInfo = m.getTargetLineInfo();
			if (lineInfo != null && lineInfo.length > 0
					&& lineInfo[0] instanceof DataLine.Info) {
				result.add(m);
			}
		}

		return result;
	}

	private AudioCaptureReceiver receiver;
	private TargetDataLine capture;
	private Lock resources;
	private Thread thread;

	private volatile byte[] samples;
	private volatile boolean run;
	private volatile long sleepTime;

	private AudioCapture() {
		resources = new ReentrantLock(true);
	}

	public void open(int device, AudioFormat format, int bufferSize)
			throws LineUnavailableException {
		resources.lock();
		try {
			// An already open line is kept, and the new device, format and buffer size are
			// ignored.
			if (isOpen())
				return;

			if (device < 0 || device >= captureMixers().size())
				throw new IndexOutOfBoundsException("Device " + device
						+ " doesn't exists");

			Mixer mixer = captureMixers().get(device);
			DataLine.Info dataLine = new DataLine.Info(TargetDataLine.class,
					format);
			capture = (TargetDataLine) mixer.getLine(dataLine);
			capture.open(format, bufferSize);
		} catch (LineUnavailableException exception) {
			// Reset so isOpen stays false after a failed open.
			capture = null;
			throw exception;
		} finally {
			resources.unlock();
		}
	}

	public void close() {
		resources.lock();
		try {
			if (isOpen()) {
				// stop() locks again while this thread already holds the lock, which ReentrantLock
				// allows.
				if (isRunning())
					stop();

				capture.close();
				capture = null;
			}
		} finally {
			resources.unlock();
		}
	}

	public boolean isOpen() {
		return capture != null && capture.isOpen();
	}

	public void start(AudioCaptureReceiver receiver, int samples) {
		resources.lock();
		if (isOpen()) {
			samples(samples);
			this.receiver = receiver;

			if (!isRunning()) {
				capture.start();
				run = true;
				thread = new Thread(this);
				thread.start();
			}
		}
		resources.unlock();
	}

	public void stop() {
		resources.lock();
		if (isRunning()) {
			// Clearing run before the interrupt lets the woken worker end its loop without
			// logging; thread is cleared at once, so isRunning turns false before the worker has
			// exited.
			run = false;
			thread.interrupt();
			thread = null;
		}
		resources.unlock();
	}

	public boolean isRunning() {
		return isOpen() && thread != null;
	}

	public void samples(int numSamples) {
		resources.lock();
		if (isOpen()) {
			AudioFormat format = capture.getFormat();
			// Bytes per block are samples × channels × bits / 8, so 160 samples of 16-bit stereo
			// give 640 bytes.
			samples = new byte[numSamples * format.getChannels()
					* format.getSampleSizeInBits() / 8];
			// sleep for half the duration of one block of samples
			sleepTime = Math.round(numSamples * 1000 / format.getSampleRate()
					/ 2.0f);
		}
		resources.unlock();
	}

	public int samples() {
		// Returns -1 whenever no worker is running, even if a block size was set while open.
		return isRunning() ? samples.length : -1;
	}

	public void run() {
		TargetDataLine line = capture;
		try {
			do {
				resources.lockInterruptibly();
				capture.read(samples, 0, samples.length);
				receiver.capturedSamples(samples);
				resources.unlock();

				// Sleeping outside the lock lets start, stop and samples take it between blocks.
				Thread.sleep(sleepTime);
			} while (run);
		} catch (InterruptedException exc) {
			// Only an interrupt that arrives while run is still true, so not one sent by stop(),
			// is logged.
			if (run)
				Logger.getLogger("com.dg.audio.AudioCapture").severe(
						exc.getMessage());
		} finally {
			// A line that close() took before this thread read it is already closed.
			if (line != null)
				line.stop();
		}
	}
}
