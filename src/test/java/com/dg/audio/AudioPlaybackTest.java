/*
 * Checks that AudioPlayback ignores start on a closed line and, once opened, writes nothing to the
 * playback file until the queued bytes pass the pre-buffer, even one larger than a short can hold.
 */
package com.dg.audio;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.sound.sampled.AudioFormat;

import org.junit.Test;

/**
 * Playback on the stand-in sound card, which appends what it plays to a file.
 */
public class AudioPlaybackTest {

	@Test
	public void startsOnlyAnOpenLineAndHoldsAPreBufferOver32767Bytes() throws Exception {
		File played = File.createTempFile("playback", ".raw");
		System.setProperty("soundcard.playback", played.getPath());
		AudioPlayback playback = AudioPlayback.instance();
		try {
			playback.close();
			// This is a start on a closed line, and it must leave no effect that would make output
			// appear early.
			playback.start(1000);
			playback.open(0, new AudioFormat(8000, 16, 1, true, true), 2000);
			playback.start(40000);
			// 125 × 320 fills exactly 40000 bytes, which is not yet enough. The 126th frame brings
			// the total to 40320, and all of it is written at once.
			for (int i = 0; i < 125; i++) playback.play(new byte[320]);
			assertEquals(0, played.length());
			playback.play(new byte[320]);
			assertEquals(40320, played.length());
		} finally {
			playback.close();
			System.clearProperty("soundcard.playback");
		}
	}
}
