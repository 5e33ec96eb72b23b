/*
 * Runs WebPhoneTest in its own JVM, with capture read from /dev/urandom and playback appended to a
 * temporary file, then checks from its output and files that it rang, answered, played audio and
 * wrote its log.
 */
package com.dg.webphone;

import static org.junit.Assert.assertTrue;

import com.dg.Lines;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * WebPhoneTest started as its users start it, against the PBX stand-in.
 */
public class WebPhoneTestTest {

	@Test
	public void callsAnswersAndStreamsAudioBothWays() throws Exception {
		File log = File.createTempFile("webphone", ".log"), echo = File.createTempFile("echo", ".raw");
		// Only the name is kept, so log.exists() later shows that the program itself created the
		// log.
		log.delete();
		final Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dwebphone.pbx=" + System.getProperty("webphone.pbx"), "-Dwebphone.log=" + log,
				"-Dsoundcard.capture=/dev/urandom", "-Dsoundcard.playback=" + echo,
				"-cp", System.getProperty("java.class.path"), "com.dg.webphone.WebPhoneTest")
				.redirectErrorStream(true).start();
		final Lines out = new Lines();
		// Drains the merged output so the child never blocks on a full pipe.
		new Thread() {
			public void run() {
				BufferedReader lines = new BufferedReader(new InputStreamReader(program.getInputStream()));
				try {
					for (String line; (line = lines.readLine()) != null;) out.add(line);
				} catch (Exception e) { }
			}
		}.start();
		try {
			out.await("Ringing");
			out.await("Answered");
			// Waits at most 100 × 50 ms = 5 s for the first played bytes.
			for (int i = 0; i < 100 && echo.length() == 0; i++) Thread.sleep(50);
			assertTrue(echo.length() > 0);
			assertTrue(log.exists());
		} finally {
			program.destroy();
			program.waitFor();
			Lines.awaitPortFree(4569);
		}
	}
}
