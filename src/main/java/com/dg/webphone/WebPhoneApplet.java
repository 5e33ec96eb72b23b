/*
 * Browser applet that places IAX voice calls and reports to the page through JavaScript functions.
 * start checks a generated key against an expected value and the audio permissions, then sets
 * liberado, which most public methods require. discar creates the UDP socket and Peer on first
 * use, opens the selected audio devices and places the call on the Swing event thread. Peer
 * callbacks then drive the call: answered starts playback and capture, capturedSamples sends
 * microphone audio to the current call, audio plays what arrives, and hangup or encerrar stop
 * capture and clear chamada; destroy releases everything.
 */
package com.dg.webphone;

import com.dg.audio.AudioCapture;
import com.dg.audio.AudioCaptureReceiver;
import com.dg.audio.AudioPlayback;
import com.dg.iax.Peer;
import com.dg.iax.PeerListener;
import com.dg.iax.VoiceCall;
import com.dg.net.UDPSocket;
import com.dg.security.Chave;

import java.applet.Applet;
import java.net.InetAddress;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioPermission;
import javax.sound.sampled.LineUnavailableException;
import javax.swing.SwingUtilities;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class WebPhoneApplet extends Applet implements PeerListener, AudioCaptureReceiver {

	private static final String empresa = "Exemplo Sistemas";
	private static final String host = "10.0.1.100";
	private static final String chave = "XXXX-XXXX-XXXX-XXXX";

	private static final String versao = "1";
	
	private boolean debug = true;

	private static final String usuario = "webphone";
	private static final String senha = "CHANGE_ME";

	/**
	 * Set by answered and reset by discar and hangup, so a repeated answered or a late ringing
	 * does not notify the page twice.
	 */
	private boolean atendida = false;
	private String numeroDiscado = "";

	@SuppressWarnings("unused")
	private String numero = null;
	@SuppressWarnings("unused")
	private String nome = null;

	/**
	 * socket and peer are created once, by the first discar, and reused for later calls.
	 */
	private UDPSocket socket;
	private Peer peer;
	/**
	 * Current answered call; set only in answered and cleared by hangup or encerrar, and tested
	 * before sending audio or DTMF.
	 */
	private VoiceCall chamada;
	/**
	 * Keeps the key and permission check in start from running more than once.
	 */
	private boolean iniciado = false;
	private boolean liberado = false;

	/**
	 * Indexes into AudioCapture.devices() and AudioPlayback.devices(); default 0, changed only by
	 * the setters when the index is in range.
	 */
	private int dispositivoEntrada = 0;
	private int dispositivoSaida = 0;

	/**
	 * Procura pela função no JavaScript e aciona a mesma, passando um array de objetos como parâmetros.
	 * @param funcao Nome da função onde o JavaScript receberá a chamada
	 * @param parametros Array de objetos com os parâmetros
	 */
    private void chamaJS(String funcao, Object[] parametros) {
        // If the page has no function with that name, the JSException is logged and otherwise
        // ignored.
        try {
            JSObject js = JSObject.getWindow(this);
            if (debug) System.out.println("[WebPhone] {chamaJS} Chamando a função " + funcao);
            js.call(funcao, parametros);
        } catch (JSException e) {
            if (debug) System.out.println("[WebPhone] {chamaJS}: Não foi possível chamar a função '" + funcao + "': " + e.getMessage());
        }
    }

	public String getDispositivoEntradaSelecionado() {
		// Before start succeeds, the device queries return an empty string.
		if (!liberado) return "";
		return AudioCapture.devices().get(dispositivoEntrada);
	}

	public String getDispositivoSaidaSelecionado() {
		if (!liberado) return "";
		return AudioPlayback.devices().get(dispositivoSaida);
	}

	public void setDispositivoEntrada(int index) {
		if (!liberado) return;
		if ((index >= 0) && (index < AudioCapture.devices().size())) {
			this.dispositivoEntrada = index;
			if (debug) System.out.println("[WebPhone] {setDispositivoEntrada} Disp. selecionado: " + AudioCapture.devices().get(index));
		} else {
			if (debug) System.out.println("[WebPhone] {setDispositivoEntrada} Disp. número " + index + " não existe");
		}
	}

	public void setDispositivoSaida(int index) {
		if (!liberado) return;
		if ((index >= 0) && (index < AudioPlayback.devices().size())) {
			this.dispositivoSaida = index;
			if (debug) System.out.println("[WebPhone] {setDispositivoSaida} Disp. selecionado: " + AudioPlayback.devices().get(index));
		} else {
			if (debug) System.out.println("[WebPhone] {setDispositivoSaida} Disp. número " + index + " não existe");
		}
	}

    /**
     * Work runs in doPrivileged so network and audio access triggered from page script uses the
     * applet's own permissions.
     */
    public void discar(final String numero) {
        if (!liberado) return;
        final PeerListener listener = this;
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                Runnable r;
                try {
                    if (peer == null) {
                        // The system property webphone.pbx, when set, overrides the built-in host;
                        // 4569 is used for both the local and the remote port.
                        InetAddress endereco = InetAddress.getByName(System.getProperty("webphone.pbx", WebPhoneApplet.host));
                        socket = new UDPSocket(endereco, 4569);
                        peer = new Peer(listener, socket, WebPhoneApplet.usuario, WebPhoneApplet.senha);
                    }
                    // Both lines are opened as 8 kHz, 16-bit, mono, signed, big-endian; a
                    // LineUnavailableException here tells the page dgErroDispositivos.
                    AudioCapture.instance().open(dispositivoEntrada, new AudioFormat(8000, 16, 1, true, true), 2000);
                    AudioPlayback.instance().open(dispositivoSaida, new AudioFormat(8000, 16, 1, true, true), 2000);
                    atendida = false;
                    // Keeps only digits, '*' and '#', for example "12-34*5" becomes "1234*5".
                    numeroDiscado = limpaString(numero);
                    if (debug) System.out.println("[WebPhone] {discar} Discando para " + numeroDiscado);
                    // The call itself runs later on the Swing thread, hanging up any current call
                    // first.
                    r = new Runnable() {
                        @Override
                        public void run() {
                            if (chamada != null) { chamada.hangup(); }
                            peer.call(numeroDiscado, "WebPhone", "WebPhone");
                        }
                    };
                } catch (LineUnavailableException e) {
                    if (debug) System.out.println("[WebPhone] {discar} LineUnavailableException: " + e.getMessage());
                    r = new Runnable() {
                        @Override
                        public void run() { chamaJS("dgErroDispositivos", null); }
                    };
                } catch (Exception e) {
                    if (debug) System.out.println("[WebPhone] {discar} Exception: " + e.getMessage());
                    r = new Runnable() {
                        @Override
                        public void run() { chamaJS("dgErro", null); }
                    };
                }
                // Exactly one of the three tasks is posted: place the call, report a device error,
                // or report a general error.
                SwingUtilities.invokeLater(r);
                return null;
        	}
        });
    }

    /**
     * Does nothing when no call has been answered.
     */
    public void encerrar() {
        if (chamada == null) return;
        AccessController.doPrivileged(new PrivilegedAction<Void>() { 
            public Void run() {
                if (debug) System.out.println("[WebPhone] {encerrar} Encerrando a chamada");
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // chamada is checked again because a hangup callback may have cleared it
                        // before this task runs.
                        if (chamada != null) chamada.hangup();
                        chamada = null;
                        AudioCapture.instance().stop();
                        chamaJS("dgFimChamada", null);
                    }
                });
                return null;
            }
        });
    }

	public void enviarDTMF(String d) {
		if (chamada == null) return;
		// Only the first character is used; an empty string throws
		// StringIndexOutOfBoundsException.
		final char dtmf = d.charAt(0);
		if ((Character.isDigit(dtmf) || ((dtmf == '*') || (dtmf == '#')))) {
			if (debug) System.out.println("[WebPhone] {enviarDTMF} Enviando: " + dtmf);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() { chamada.dtmf(dtmf); };
			});
		}
	}

	/**
	 * Counts are returned as strings, and as "" before start succeeds.
	 */
	public String getNumDispositivosEntrada() {
		if (!liberado) return "";
		return String.valueOf(AudioCapture.devices().size()); 
	}

	public String getDispositivoEntrada(int index) {
		if (!liberado) return "";
		final ArrayList<String> dispositivos = AudioCapture.devices();
		if ((index >= 0) && (index < dispositivos.size())) {
			return dispositivos.get(index);
		} else {
			if (debug) System.out.println("[WebPhone] {getDispositivoEntrada} Disp. número " + index + " não existe.");
			return "";
		}
	}

	public String getNumDispositivosSaida() {
		if (!liberado) return "";
		return String.valueOf(AudioPlayback.devices().size()); 
	}

	public String getDispositivoSaida(int index) {
		if (!liberado) return "";
		final ArrayList<String> dispositivos = AudioPlayback.devices();
		if ((index >= 0) && (index < dispositivos.size())) {
			return dispositivos.get(index);
		} else {
			if (debug) System.out.println("[WebPhone] {getDipositivoSaida} Disp. número " + index + " não existe.");
			return "";
		}
	}

	@Override
	public void capturedSamples(byte[] samples) {
		// Samples are dropped until a call has been answered.
		if (chamada != null) {
			chamada.sendAudio(samples);
		}
	}

	/**
	 * The registration callbacks are not used by the applet.
	 */
	@Override
	public void registrationError() { }

	@Override
	public void registrationRejected(int code, String cause) { }

	@Override
	public void registered() { }

	@Override
	public void unregistered() { }

	@Override
	public void error(VoiceCall call) {
		if (debug) System.out.println("[Webphone] {error} Erro na chamada");
		chamaJS("dgErroChamada", null);
	}

	@Override
	public void hangup(VoiceCall call, int code, String cause) {
		// The page receives the code as a string plus the cause; capture stops and chamada is
		// cleared so later samples are dropped.
		atendida = false;
		if (debug) System.out.println("[Webphone] {hangup} Encerrando a chamada");
		Object[] args = new Object[2];
		args[0] = String.valueOf(code);
		args[1] = cause;
		chamaJS("dgFimChamada", args);
		AudioCapture.instance().stop();
		chamada = null;
	}

	@Override
	public void rejected(VoiceCall call, int code, String cause) {
		if (debug) System.out.println("[Webphone] {rejected} Chamada rejeitada: (" + code + ") " + cause);		
		Object[] args = new Object[2];
		args[0] = String.valueOf(code);
		args[1] = cause;
		// The page gets the same dgErroChamada function as error, but with code and cause
		// arguments.
		chamaJS("dgErroChamada", args);
	}

	@Override
	public void ringing(VoiceCall call) {
		if (debug) System.out.println("[WebPhone] {ringing} Chamada tocando");		
		if (!atendida) chamaJS("dgTocando", null);
	}

	@Override
	public void answered(VoiceCall call) {
		if (debug) System.out.println("[WebPhone] {answered} Chamada atendida");
		if (!atendida) chamaJS("dgAtendida", null);
		// Playback starts before capture, and chamada is set last, so microphone samples are
		// forwarded only from here on.
		AudioPlayback.instance().start(1000);
		AudioCapture.instance().start(this, 160);
		atendida = true;
		chamada = call;
	}

	@Override
	public void audio(VoiceCall call, byte[] samples) { 
		AudioPlayback.instance().play(samples);
	}

	/**
	 * Mantém apenas os dígitos e os caracteres '*' e '#' da string
	 * @param entrada String de entrada
	 * @return Entrada somente com dígitos, '*' e '#'
	 */
	private String limpaString(String entrada) {
		StringBuffer saida = new StringBuffer(entrada.length());
		for (int index=0; index < entrada.length(); index++) {
			char c = entrada.charAt(index);
			if (Character.isDigit(c) || ((c == '*') || (c == '#'))) {
				saida.append(c);
			}
		}		
		return saida.toString();
	}
	
	@Override
	public void init() {
		System.out.println("[WebPhone] {init} Exemplo Sistemas Versão 1.5 Build 38");
	}

	@Override
	public void start() {
		if (!iniciado) {
			String serial = "";
			// The key is derived from fixed labels joined with the company and host constants; if
			// it differs from the expected string, start only logs and the applet stays locked.
			serial = Chave.gerar("Empresa" + WebPhoneApplet.empresa + "Host" + WebPhoneApplet.host + "Versao1");

			// Compara a chave gerada com a chave esperada
			if (serial.equals("XXXX-XXXX-XXXX-XXXX")) {
				iniciado = true;
				if (debug) System.out.println("[WebPhone] {start} Iniciando");

				try {
					AudioPermission pRecord = new AudioPermission("record");
					AudioPermission pPlay = new AudioPermission("play");
					// checkPermission throws AccessControlException when recording or playback is
					// not granted, which tells the page dgSemPermissao.
					AccessController.checkPermission(pRecord);
					AccessController.checkPermission(pPlay);

					AccessController.doPrivileged(new PrivilegedAction<String>() {
						@Override
						public String run() {
							// Turns off the root logger, silencing the library logging for the
							// whole JVM.
							Logger.getLogger("").setLevel(Level.OFF);
							return "";
						}
					});

					// The device lists are read here only to log their counts.
					ArrayList<String> entradas = AudioCapture.devices();
					ArrayList<String> saidas = AudioPlayback.devices(); 
					if (debug) System.out.println("[WebPhone] {start} Dispositivos (Entrada/Saída): " + entradas.size() + "/" + saidas.size());
					liberado = true;
					chamaJS("dgWebPhoneStart", null);
				} catch (AccessControlException e) {
					if (debug) System.out.println("[WebPhone] {start} Sem permissão (" + e.getMessage() + ")");
					chamaJS("dgSemPermissao", null);
				} catch (Exception e) {
					if (debug) System.out.println("[WebPhone] {start} " + e.getMessage());
				}
			} else {
				if (debug) System.out.println("[WebPhone] {start} PPE");
			}
		}
	}

	@Override
	public void stop() { }

	@Override
	public void destroy() {
		// Cleanup runs only after a first discar created peer: hang up, close both audio lines,
		// close the peer, then stop the socket, which closes it and ends its receive thread.
		if (peer != null) {
			if (debug) System.out.println("[WebPhone] {destroy} Finalizando...");
			if (chamada != null) chamada.hangup();
			AudioCapture.instance().close();
			AudioPlayback.instance().close();
			peer.close();
			socket.stop();
		}		
		if (debug) System.out.println("[WebPhone] {destroy} Finalizado" );
	}

	@Override
	public String getAppletInfo() {
		return "WebPhone - Exemplo Sistemas - Versão 1.5"; 
	}
	
}
