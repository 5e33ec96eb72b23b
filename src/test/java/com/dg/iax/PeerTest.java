/*
 * Runs Peer against a real PBX: Wire forwards each sent frame to the PBX, so replies come back
 * through the socket. The tests await listener lines or inspect the frames the phone sent.
 */
package com.dg.iax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dg.Lines;
import com.dg.iax.frames.IAXFrame;
import com.dg.iax.infoElements.CauseCodeIE;

import org.junit.After;
import org.junit.Test;

/**
 * Registration and calls through Peer, against the PBX stand-in.
 */
public class PeerTest {
	private final Recorder listener = new Recorder();
	private Wire wire;
	private Peer peer;

	private void connect(String username, String password) throws Exception {
		wire = new Wire(true);
		peer = new Peer(listener, wire, username, password);
	}

	@After
	public void close() throws Exception {
		if (peer != null) peer.close();
		Lines.awaitPortFree(4569);
	}

	@Test
	public void registersAndUnregistersWithMd5() throws Exception {
		connect("6500", "CHANGE_ME");
		peer.register();
		listener.await("registered");
		peer.unregister();
		// Unregistering sends a first REGREL without element 16, then a second one with it, and
		// then an ACK from the phone.
		assertNull(((IAXFrame) wire.next(6, 17)).getIEByType(16));
		assertNotNull(((IAXFrame) wire.next(6, 17)).getIEByType(16));
		assertNotNull(wire.next(6, 4));
	}

	@Test
	public void refusedRegistrationReachesTheListener() throws Exception {
		// A wrong password ends in a reject whose cause code 29 and its text reach the listener.
		connect("6500", "errada");
		peer.register();
		listener.await("registrationRejected 29 Facility rejected");
	}

	@Test
	public void callsRingsAnswersEchoesAndHangsUp() throws Exception {
		connect("6500", "CHANGE_ME");
		peer.call("6400", "6500", "Teste");
		listener.await("ringing");
		listener.await("answered");
		listener.call.sendAudio(new byte[320]);
		listener.await("audio 320");
		listener.call.dtmf('5');
		assertNotNull(wire.next(1, '5'));
		listener.call.hangup();
		// A hangup from the phone carries cause code 16 in element 42.
		assertEquals(16, ((CauseCodeIE) ((IAXFrame) wire.next(6, 5)).getIEByType(42)).code());
	}

	@Test
	public void rejectedCallReachesTheListener() throws Exception {
		connect("6500", "CHANGE_ME");
		// A number the PBX does not serve is rejected with cause 1.
		peer.call("1234", "6500", "Teste");
		listener.await("rejected 1 Unassigned/unallocated number");
	}
}
