/*
 * Standalone console program that places a single test call: it sends logging to a file through
 * LogFormatter, opens the first capture and playback devices, creates the UDP socket and a Peer
 * with fixed credentials, then dials. Playback starts in the constructor, so received audio plays
 * at once, while capture starts only in answered, which also stores the call that capturedSamples
 * sends to.
 */
package com.dg.webphone;

import com.dg.audio.AudioCapture;
import com.dg.audio.AudioCaptureReceiver;
import com.dg.audio.AudioPlayback;
import com.dg.iax.Peer;
import com.dg.iax.PeerListener;
import com.dg.iax.VoiceCall;
import com.dg.net.UDPSocket;
import com.dg.util.LogFormatter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;

public class WebPhoneTest implements PeerListener, AudioCaptureReceiver {
        
    public Peer peer;
    private VoiceCall call;
    
	public WebPhoneTest() {
		try {
			// The log file path comes from the system property webphone.log when it is set.
			FileHandler fh = new FileHandler(System.getProperty("webphone.log", "/Users/usuario/Desktop/Webphone.log"));
	        fh.setFormatter(new LogFormatter());
	        // Removes the first root handler; if the root logger has none, getHandlers()[0] throws
	        // ArrayIndexOutOfBoundsException.
	        Logger.getLogger("").removeHandler(Logger.getLogger("").getHandlers()[0]);
	        Logger.getLogger("").addHandler(fh);
	        Logger.getLogger("").setLevel(Level.OFF);
	        Logger.getLogger("com.dg.net").setLevel(Level.OFF);

	        AudioPlayback.instance().open(0, new AudioFormat(8000, 16, 1, true, true), 2000);
	        AudioPlayback.instance().start();
	        
	        AudioCapture.instance().open(0, new AudioFormat(8000, 16, 1, true, true), 2000);

	        InetAddress address = InetAddress.getByName(System.getProperty("webphone.pbx", "192.168.0.249"));        
	        UDPSocket socket = new UDPSocket(address, 4569);
	        
	        // Constructing the Peer does not wait for registration: a call is placed right away
	        // here, and registered places another one.
	        peer = new Peer(this, socket, "6500", "CHANGE_ME");
	        peer.call("6400", "6500", "Web Phone");
	        
		} catch (UnknownHostException e) {
			System.out.println(e.getMessage());
		} catch (SocketException e) {
			System.out.println(e.getMessage());
		} catch (LineUnavailableException e) {
			System.out.println(e.getMessage());
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	@Override
	public void registrationError() {
		System.out.println("Registration Error");
	}

	@Override
	public void registrationRejected(int code, String cause) {
		System.out.println("Registration Rejected: (" + code + ") " + cause);
	}

	@Override
	public void registered() {
		System.out.println("Registered");
		peer.call("6400", "6500", "Usuario Teste");
	}
	
	@Override
	public void unregistered() {
		System.out.println("Unregistered");
	}
	
	@Override
	public void rejected(VoiceCall call, int code, String cause) {
		System.out.println("Rejected: (" + code + ") " + cause);
	}

	@Override
	public void ringing(VoiceCall call) {
		System.out.println("Ringing");
	}
	
	@Override
	public void answered(VoiceCall call) {
		System.out.println("Answered");
		this.call = call;
		// Capture begins only after answer, so call is already set when capturedSamples runs.
		AudioCapture.instance().start(this, 320);
	}
	
	@Override
	public void hangup(VoiceCall call, int code, String cause) {
		System.out.println("Hangup: (" + code + ") " + cause);
		AudioCapture.instance().stop();
	}	
	
	@Override
	public void error(VoiceCall call) {
		System.out.println("Error");
	}

	@Override
    public void audio(VoiceCall call, byte[] samples) {
		AudioPlayback.instance().play(samples);
	}

	@Override
	public void capturedSamples(byte[] samples) {
		// call is assigned in answered before capture starts, so it is non-null here.
		call.sendAudio(samples);
	}
	
	
	public static void main(String[] args) {
		// The constructor does all the work; after main returns, the process stays alive through
		// the non-daemon UDPSocket receive thread.
		new WebPhoneTest();
	}
}
