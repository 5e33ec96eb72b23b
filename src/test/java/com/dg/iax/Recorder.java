/*
 * Turns each PeerListener callback into a line in Lines, with code and cause text where the
 * callback has them, so a test can await any callback by substring.
 */
package com.dg.iax;

import com.dg.Lines;

/**
 * A PeerListener that records each callback as a line.
 */
class Recorder extends Lines implements PeerListener {
	/**
	 * volatile makes the call set by answered, on whatever thread calls back, visible to the test
	 * thread. It stays null until a call is answered.
	 */
	volatile VoiceCall call;

	public void registrationError() { add("registrationError"); }
	public void registrationRejected(int code, String cause) { add("registrationRejected " + code + " " + cause); }
	public void registered() { add("registered"); }
	public void unregistered() { add("unregistered"); }
	public void rejected(VoiceCall call, int code, String cause) { add("rejected " + code + " " + cause); }
	public void ringing(VoiceCall call) { add("ringing"); }
	public void answered(VoiceCall call) { this.call = call; add("answered"); }
	public void hangup(VoiceCall call, int code, String cause) { add("hangup " + code + " " + cause); }
	public void error(VoiceCall call) { add("error"); }
	/**
	 * Only the byte count is recorded, so tests match "audio 320" rather than the samples.
	 */
	public void audio(VoiceCall call, byte[] samples) { add("audio " + samples.length); }
}
