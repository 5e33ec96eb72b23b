/*
 * Stands in for a sound card: this machine has none. A Java Sound MixerProvider, named in
 * META-INF/services, with two devices, each with one capture line (TargetDataLine) and one playback
 * line (SourceDataLine) in the format that the phone opens (8000 Hz, 16-bit, mono, signed,
 * big-endian). Capture reads raw samples from the file named by the system property
 * soundcard.capture, else gives silence, and a read blocks for the duration of the audio that it
 * returns; playback appends to the file named by soundcard.playback, else drops the samples.
 * Only the members that Java Sound, AudioCapture and AudioPlayback call do anything. On the test and
 * run classpaths only, never in the jar.
 */
package stubs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SoundCard extends MixerProvider {

	private static final AudioFormat FORMAT = new AudioFormat(8000, 16, 1, true, true);
	private static final Mixer.Info[] DEVICES = { new Device("Stand-in sound card 1"),
			new Device("Stand-in sound card 2") };

	private static class Device extends Mixer.Info {
		Device(String name) {
			super(name, "stubs", "Stands in for a sound card", "1");
		}
	}

	@Override
	public Mixer.Info[] getMixerInfo() {
		return DEVICES.clone();
	}

	@Override
	public Mixer getMixer(final Mixer.Info info) {
		return proxy(Mixer.class, new InvocationHandler() {
			public Object invoke(Object mixer, Method method, Object[] args) {
				String name = method.getName();
				if (name.equals("getMixerInfo")) return info;
				if (name.equals("getTargetLineInfo") && args == null)
					return new Line.Info[] { new DataLine.Info(TargetDataLine.class, FORMAT) };
				if (name.equals("getSourceLineInfo") && args == null)
					return new Line.Info[] { new DataLine.Info(SourceDataLine.class, FORMAT) };
				// Any requested line class is returned without a check; a real Mixer.getLine
				// throws IllegalArgumentException for a line it does not support.
				if (name.equals("getLine"))
					return proxy(((Line.Info) args[0]).getLineClass(), new LineHandler((Line.Info) args[0]));
				// Every other method, isLineSupported among them, gives false, zero or null here;
				// a real mixer answers true for its own lines.
				return none(method.getReturnType());
			}
		});
	}

	private static class LineHandler implements InvocationHandler {
		private final Line.Info info;
		private AudioFormat format = FORMAT;
		private InputStream capture;
		private OutputStream playback;
		private boolean open, running;
		private long started, position;

		LineHandler(Line.Info info) {
			this.info = info;
		}

		public Object invoke(Object line, Method method, Object[] args) throws Exception {
			String name = method.getName();
			if (name.equals("open")) {
				if (args != null) format = (AudioFormat) args[0];
				String file = System.getProperty(capturing() ? "soundcard.capture" : "soundcard.playback");
				if (file != null && capturing()) capture = new FileInputStream(file);
				if (file != null && !capturing()) playback = new FileOutputStream(file, true);
				open = true;
			} else if (name.equals("close")) {
				if (capture != null) capture.close();
				if (playback != null) playback.close();
				open = running = false;
			} else if (name.equals("start")) {
				started = System.nanoTime();
				position = 0;
				running = true;
			} else if (name.equals("stop")) {
				running = false;
			} else if (name.equals("isOpen")) {
				return open;
			} else if (name.equals("isRunning") || name.equals("isActive")) {
				return running;
			} else if (name.equals("getFormat")) {
				return format;
			} else if (name.equals("getLineInfo")) {
				return info;
			} else if (name.equals("read")) {
				return read((byte[]) args[0], (Integer) args[1], (Integer) args[2]);
			} else if (name.equals("write")) {
				if (playback != null) playback.write((byte[]) args[0], (Integer) args[1], (Integer) args[2]);
				return args[2];
			}
			return none(method.getReturnType());
		}

		private boolean capturing() {
			return info.getLineClass() == TargetDataLine.class;
		}

		private int read(byte[] data, int offset, int length) throws IOException {
			int read = 0;
			while (capture != null && read < length) {
				int n = capture.read(data, offset + read, length - read);
				if (n < 0) break;
				read += n;
			}
			Arrays.fill(data, offset + read, offset + length, (byte) 0);
			// The audio is returned when a real line would have captured it
			position += length;
			long due = started + (long) (position * 1e9 / (format.getFrameSize() * format.getFrameRate()));
			long wait = due - System.nanoTime();
			try {
				if (wait > 0) Thread.sleep(wait / 1000000, (int) (wait % 1000000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt(); // a real line's read is not interrupted
			}
			return length;
		}
	}

	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(SoundCard.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	private static Object none(Class<?> type) {
		if (type == boolean.class) return false;
		if (type == long.class) return 0L;
		if (type == float.class) return 0f;
		return type == int.class ? 0 : null;
	}
}
