/*
 * Plays byte blocks through one audio output line, chosen by index among mixers whose first source
 * line info is a DataLine.Info, in the order devices() lists them. Calls go open, start, play any
 * number of times, stop, close; play drops data while not started. start can hold back the first
 * bytes in a pre-buffer, written in one piece once it would overflow, so the line begins with a
 * cushion of queued audio. Every method that changes state takes the same fair lock, so play never
 * overlaps stop or close.
 */
package com.dg.audio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayback {
	private static AudioPlayback instance;

	public static AudioPlayback instance() {
		if (instance == null)
			instance = new AudioPlayback();

		return instance;
	}

	public static ArrayList<String> devices() {
		ArrayList<Mixer> mixers = playbackMixers();
		ArrayList<String> result = new ArrayList<String>(mixers.size());
		Iterator<Mixer> it = mixers.iterator();
		while (it.hasNext()) {
			result.add(it.next().getMixerInfo().getName());
		}

		return result;
	}

	private static ArrayList<Mixer> playbackMixers() {
		Mixer.Info[] mixers = AudioSystem.getMixerInfo();
		ArrayList<Mixer> result = new ArrayList<Mixer>(mixers.length);
		for (int i = 0; i < mixers.length; i++) {
			Mixer m = AudioSystem.getMixer(mixers[i]);
			Line.Info[] lineInfo = m.getSourceLineInfo();
			if (lineInfo != null && lineInfo.length > 0
					&& lineInfo[0] instanceof DataLine.Info) {
				result.add(m);
			}
		}

		return result;
	}

	private SourceDataLine playback;
	private Lock resources;
	private boolean active = false;

	private boolean directWrite;
	private byte[] preBuffer;
	private int preBufferPos;

	private AudioPlayback() {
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

			if (device < 0 || device >= playbackMixers().size())
				throw new IndexOutOfBoundsException("Device " + device
						+ " doesn't exists");

			Mixer mixer = playbackMixers().get(device);
			DataLine.Info line = new DataLine.Info(SourceDataLine.class, format);
			playback = (SourceDataLine) mixer.getLine(line);
			playback.open(format, bufferSize);
		} catch (LineUnavailableException exception) {
			// Reset so isOpen stays false after a failed open.
			playback = null;
			throw exception;
		} finally {
			resources.unlock();
		}
	}

	public void close() {
		resources.lock();
		try {
			if (isOpen()) {
				if (isRunning())
					stop();

				playback.close();
				playback = null;
			}
		} finally {
			resources.unlock();
		}
	}

	public boolean isOpen() {
		return playback != null && playback.isOpen();
	}

	/**
	 * A positive size collects that many bytes before the first write; zero or less writes
	 * immediately. Nothing happens if the line is not open.
	 */
	public void start(int preBufferSize) {
		resources.lock();
		// While already running, the call changes nothing, including the pre-buffer size.
		if (isOpen() && !isRunning()) {
			if (preBufferSize > 0) {
				directWrite = false;
				preBuffer = new byte[preBufferSize];
				preBufferPos = 0;
			} else
				directWrite = true;

			playback.start();
			active = true;
		}

		resources.unlock();
	}

	public void start() {
		start(0);
	}

	public void stop() {
		resources.lock();
		if (isRunning()) {
			playback.stop();
			// Flushing discards bytes written but not yet played, so a later start begins with an
			// empty line.
			playback.flush();
			preBuffer = null;
			active = false;
		}

		resources.unlock();
	}

	public boolean isRunning() {
		return isOpen() && active;
	}

	public void play(byte[] samples) {
		resources.lock();
		try {
			if (isRunning()) {
				// directWrite stays true until the next start.
				if (directWrite)
					playback.write(samples, 0, samples.length);
				else {
					// collect samples until the pre-buffer is full, then flush it and write directly
					if (preBufferPos + samples.length > preBuffer.length) {
						directWrite = true;
						// A first block larger than the whole pre-buffer finds it empty and is
						// written alone.
						if (preBufferPos > 0)
							playback.write(preBuffer, 0, preBufferPos);

						playback.write(samples, 0, samples.length);
						preBuffer = null;
					} else {
						System.arraycopy(samples, 0, preBuffer, preBufferPos,
								samples.length);
						preBufferPos += samples.length;
					}
				}
			}
		} finally {
			resources.unlock();
		}
	}
}
