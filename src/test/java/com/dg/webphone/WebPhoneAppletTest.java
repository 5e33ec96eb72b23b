/*
 * Exercises the applet's public methods as a page would. Lines captures System.out, so tests await
 * the "[JS] ..." lines of page callbacks and the "[WebPhone] {method}" log lines. Reflection sets
 * the private state that start() would set after its licence check. Temporary files hold the
 * capture and playback audio through system properties. Teardown destroys the applet, restores
 * System.out and waits for port 4569.
 */
package com.dg.webphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dg.Lines;
import com.dg.audio.AudioCapture;
import com.dg.audio.AudioPlayback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The applet as the page uses it, with the PBX stand-in and the stand-in sound card. The JS
 * callbacks are read from what the LiveConnect stand-in prints.
 */
public class WebPhoneAppletTest {
	private final Lines out = new Lines();
	private PrintStream console;
	private WebPhoneApplet applet;

	@Before
	public void setUp() throws Exception {
		// Capture starts before the applet is built, and tearDown must put back the returned
		// stream.
		console = out.captureOut();
		applet = new WebPhoneApplet();
	}

	@After
	public void tearDown() throws Exception {
		if (applet != null) applet.destroy();
		System.setOut(console);
		// The applet's socket may still be closing, and the next test needs the port.
		Lines.awaitPortFree(4569);
	}

	/** The state that start() leaves after a passing licence check. */
	private void started() throws Exception {
		// Sets both private flags directly instead of calling start(); the names must match the
		// applet's fields or getDeclaredField throws.
		for (String name : new String[] { "iniciado", "liberado" }) {
			Field field = WebPhoneApplet.class.getDeclaredField(name);
			field.setAccessible(true);
			field.setBoolean(applet, true);
		}
		// Turns java.util.logging output off for the rest of the JVM run, not just this test.
		Logger.getLogger("").setLevel(Level.OFF);
	}

	/** A call in progress: answered() has handed the call to the applet. */
	private void answered(String number) throws Exception {
		started();
		applet.discar(number);
		out.await("[JS] dgAtendida()");
		Field chamada = WebPhoneApplet.class.getDeclaredField("chamada");
		chamada.setAccessible(true);
		// Polls up to 100 × 20 ms for chamada to become non-null, since only the page callback has
		// been awaited.
		for (int i = 0; i < 100 && chamada.get(applet) == null; i++) Thread.sleep(20);
	}

	@Test
	public void startRefusesWithTheCodesKey() {
		applet.init();
		// Without started(), start() prints PPE and never calls dgWebPhoneStart, and the device
		// getters return empty strings.
		applet.start();
		assertTrue(out.has("[WebPhone] {init} Exemplo Sistemas Versão 1.5 Build 38"));
		assertTrue(out.has("[WebPhone] {start} PPE"));
		assertFalse(out.has("dgWebPhoneStart"));
		assertEquals("", applet.getNumDispositivosEntrada());
	}

	@Test
	public void listsTheAudioDevices() throws Exception {
		started();
		assertEquals("2", applet.getNumDispositivosEntrada());
		assertEquals("2", applet.getNumDispositivosSaida());
		// Device indexes start at 0, so index 1 is the second card and index 2 of two does not
		// exist.
		assertEquals("Stand-in sound card 2", applet.getDispositivoEntrada(1));
		assertEquals("", applet.getDispositivoSaida(2));
		assertTrue(out.has("Disp. número 2 não existe."));
		assertEquals("Stand-in sound card 1", applet.getDispositivoSaidaSelecionado());
	}

	@Test
	public void choosesTheDevices() throws Exception {
		started();
		applet.setDispositivoEntrada(1);
		// -1 is refused with a log line, and the output choice stays on the first card.
		applet.setDispositivoSaida(-1);
		assertTrue(out.has("{setDispositivoSaida} Disp. número -1 não existe"));
		assertEquals("Stand-in sound card 2", applet.getDispositivoEntradaSelecionado());
		assertEquals("Stand-in sound card 1", applet.getDispositivoSaidaSelecionado());
	}

	@Test
	public void dialsRingsAnswersAndPlaysTheEchoOfTheMicrophone() throws Exception {
		File capture = File.createTempFile("capture", ".raw"), playback = File.createTempFile("playback", ".raw");
		DataOutputStream samples = new DataOutputStream(new FileOutputStream(capture));
		// A sine of amplitude 8000, 8000 samples long, written as big-endian shorts into the
		// capture file.
		for (int i = 0; i < 8000; i++) samples.writeShort((int) (8000 * Math.sin(i / 4.0)));
		samples.close();
		System.setProperty("soundcard.capture", capture.getPath());
		System.setProperty("soundcard.playback", playback.getPath());
		started();
		// Only the digits are dialled, so "(64) 00" becomes 6400.
		applet.discar("(64) 00");
		out.await("{discar} Discando para 6400");
		out.await("[JS] dgTocando()");
		out.await("[JS] dgAtendida()");
		// Waits up to 5 s for the first 1000 samples, 2000 bytes, of the echo.
		for (int i = 0; i < 100 && playback.length() < 2000; i++) Thread.sleep(50);
		DataInputStream played = new DataInputStream(new FileInputStream(playback));
		for (int i = 0; i < 1000; i++) {
			int sample = (int) (8000 * Math.sin(i / 4.0));
			// The echo must match within |sample|/16 + 8, for example ±508 at 8000 and ±8 at 0.
			assertEquals(sample, played.readShort(), Math.abs(sample) / 16 + 8);
		}
		played.close();
		System.clearProperty("soundcard.capture");
		System.clearProperty("soundcard.playback");
	}

	@Test
	public void rejectedCallReachesThePage() throws Exception {
		started();
		applet.discar("1234");
		// The cause code and its text arrive as dgErroChamada's arguments.
		out.await("[JS] dgErroChamada(1, Unassigned/unallocated number)");
	}

	@Test
	public void aFailureToConnectReachesThePage() throws Exception {
		started();
		// While the test holds port 4569, dialling must report dgErro; the finally block frees the
		// port for the next test.
		DatagramSocket taken = new DatagramSocket(4569);
		try {
			applet.discar("6400");
			out.await("[JS] dgErro()");
		} finally {
			taken.close();
		}
	}

	@Test
	public void dialsAgainWithTheDevicesAfterTheyFailedToOpen() throws Exception {
		started();
		// A capture path in a missing directory makes the first dial fail. After it is cleared,
		// the second dial must open both lines again.
		System.setProperty("soundcard.capture", "/nonexistent/capture.raw");
		try {
			applet.discar("6400");
			out.await("[JS] dgErro()");
		} finally {
			System.clearProperty("soundcard.capture");
		}
		applet.discar("6400");
		out.await("[JS] dgAtendida()");
		assertTrue(AudioCapture.instance().isOpen());
		assertTrue(AudioPlayback.instance().isOpen());
	}

	@Test
	public void sendsDtmfDigitsAndIgnoresTheRest() throws Exception {
		answered("6400");
		// "x" must be ignored without being sent. The call ending with cause 16 after "#" shows
		// the digit reached the PBX.
		applet.enviarDTMF("x");
		applet.enviarDTMF("#");
		out.await("[JS] dgFimChamada(16, Normal call clearing)");
		assertFalse(out.has("Enviando: x"));
	}

	@Test
	public void hangsUp() throws Exception {
		answered("6400");
		applet.encerrar();
		// A hangup from the page reports dgFimChamada with no arguments.
		out.await("[JS] dgFimChamada()");
	}

	@Test
	public void destroyClosesThePeerTheSocketAndTheLines() throws Exception {
		answered("6400");
		applet.destroy();
		// Clearing the field keeps tearDown from destroying the applet a second time.
		applet = null;
		assertTrue(out.has("{destroy} Finalizando..."));
		// destroy must leave both audio singletons closed.
		assertFalse(AudioCapture.instance().isOpen());
		assertFalse(AudioPlayback.instance().isOpen());
	}
}
