package com.dg.iax;

import com.dg.iax.frames.Frame;
import com.dg.iax.frames.FullFrame;
import com.dg.net.PacketReceiver;
import com.dg.net.UDPSocket;

import java.io.IOException;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Mant&eacute;m chamadas para uma conta. O <code>username</code>
 * e a <code>password</code> s&atilde;o utilizadas para autentica&ccedil;&atilde;o
 * via MD5. Suporta s&oacute; uma conex&atilde;o de cada vez. O
 * <code>listener</code> recebe callbacks para chamadas e registro.
 * 
 * @see PeerListener
 */
public class Peer implements PacketReceiver {

    /**
     * N&uacute;mero de tentativas.
     */
    static final public int RETRIES = 4;
    
    /**
     * Formatos suportados por esse peer.
     */
    static public long FORMAT = MediaFormats.ULAW;
    
    /**
     * Capacidade desse peer.
     */
    static final public long CAPABILITY = MediaFormats.ULAW | MediaFormats.LIN16;

    /**
     * Starting estimate for the round trip time, in milliseconds, before any measurement; it is
     * package-visible so calls can read it.
     */
    int roundTrip = 10000;
    
    /**
     * Calls are indexed twice: by the number this side picked and by the number the server picked.
     * A call is only in callsRemoteNo once the server's number is known.
     */
    private ConcurrentHashMap<Integer, Call> callsLocalNo
        = new ConcurrentHashMap<Integer, Call>();
    private ConcurrentHashMap<Integer, Call> callsRemoteNo
        = new ConcurrentHashMap<Integer, Call>();
    private UDPSocket connection;
    private Logger logger;
    /**
     * One worker thread runs the periodic re-registration, so scheduled register() calls never run
     * at the same time as each other.
     */
    private ScheduledThreadPoolExecutor scheduler
        = new ScheduledThreadPoolExecutor(1);
    private ScheduledFuture registrationTask;
    
    PeerListener listener;
    String username, password;
    volatile boolean registered = false;
    
    /**
     * Construtor principal.
     * 
     * @param listener Objeto para callbacks
     * @param connection Conex&atilde;o UDP com o servidor
     * @param username Username
     * @param password Senha
     */
    public Peer(PeerListener listener,
            UDPSocket connection,
            String username,
            String password) {
        this.listener = listener;
        this.connection = connection;
        this.username = username;
        this.password = password;
        logger = Logger.getLogger("com.dg.iax.Peer." + username);
        // This makes the socket deliver every datagram to receivedData.
        connection.receiver(this);
    }
    
    void send(Frame frame) {
        try { connection.send(frame.serialize()); }
        catch (IOException e) { logger.severe(e.getMessage()); }
    }
    
    /**
     * Drops the call from both maps. A call with no remote number yet is removed from callsLocalNo
     * only, as far as its entry under that number exists.
     */
    void remove(Call call) {
        callsLocalNo.remove(call.localCallNo());
        callsRemoteNo.remove(call.remoteCallNo());
    }
    
    /**
     * Chama {@link PeerListener#registered() listener.registered()}
     * na primeira executada e agenda reregistros conforme o tempo
     * em <code>seconds</code>.
     * 
     * @param seconds Tempo para manter a conta registrada
     */
    void registered(int seconds) {
        // Only the first acknowledgement starts the timer. Later REGACKs from scheduled
        // re-registrations leave the existing schedule alone.
        if (!registered) {
            registered = true;
            listener.registered();
            // Re-registers at 80% of the granted refresh so the account is renewed before the
            // server drops it. For example, 60 seconds gives a task every 48 seconds. Zero seconds
            // gives a period of 0, which scheduleAtFixedRate rejects with an exception.
            final long period = Math.round(seconds * 0.8);
            registrationTask = scheduler.scheduleAtFixedRate(new Runnable() {
                public void run() { register(); }
            }, period, period, TimeUnit.SECONDS);
        }
    }

    /**
     * Chama tanto {@link PeerListener#registrationError()
     * listener.registrationError()} qunto {@link PeerListener#unregistered()
     * listener.unregistered()} conforme a situa&ccedil;&atilde;o.
     */
    void registrationError() {
        // A failure before any successful registration is reported as an error. A failure after
        // one means the account is lost, so the timer is stopped and unregistered is reported
        // instead.
        if (!registered) {
            listener.registrationError();
        } else {
            if (registrationTask != null && !registrationTask.isCancelled())
                registrationTask.cancel(true);
            registered = false;
            listener.unregistered();
        }
    }

    /**
     * Cancela o agendamento de reregistros e chama
     * {@link PeerListener#registrationRejected(int, String)
     * listener.registrationRejected(code, cause)}.
     * 
     * @param code Raz&atilde;o por c&oacute;digo num&eacute;rico
     * @param cause Raz&atilde;o por extenso
     */
    void registrationRejected(int code, String cause) {
        registered = false;
        if (registrationTask != null && !registrationTask.isCancelled())
            registrationTask.cancel(true);
        listener.registrationRejected(code, cause);
    }
    
    /**
     * Para ligada&ccedil;&atilde;o com o servidor Asterisk e
     * chamadas pendentes. 
     */
    public void close() {
        // The timer is cancelled before the socket is stopped. Otherwise a pending register()
        // could try to send on a null connection.
        if (registrationTask != null && !registrationTask.isCancelled())
            registrationTask.cancel(true);
        scheduler.shutdownNow();
        connection.stop();
        connection = null;
        // ConcurrentHashMap enumerations tolerate removal during iteration, so entries can be
        // removed while walking the map.
        Enumeration<Call> en = callsLocalNo.elements(); 
        while(en.hasMoreElements()) {
            Call call = en.nextElement();
            callsLocalNo.remove(call.localCallNo());
            callsRemoteNo.remove(call.remoteCallNo());
            call.stop();
        }
        // Calls that exist only in callsRemoteNo are not stopped by the first loop, only unmapped
        // here.
        en = callsRemoteNo.elements();
        while(en.hasMoreElements()) {
            Call call = en.nextElement();
            callsRemoteNo.remove(call.remoteCallNo());
        }
        listener = null;
    }
    
    /**
     * Registra a conta.
     */
    public void register() {
        // Each registration attempt is a fresh call with its own local number. The server learns
        // that number from the first frame.
        RegistrationCall call = new RegistrationCall(this, LocalCallNo.next());
        callsLocalNo.put(call.localCallNo(), call);
        logger.info(String.format("Registrando %s. LocalNo 0x%04X)", 
                username, call.localCallNo()));
        call.register();
    }
    
    /**
     * Desregistra a conta, de forma formal e previne novos reregistros
     * pelo agendamento.
     */
    public void unregister() {
        // The timer is cancelled first so a scheduled re-registration cannot follow the release.
        if (registrationTask != null && !registrationTask.isCancelled())
            registrationTask.cancel(true);
        RegistrationCall call = new RegistrationCall(this, LocalCallNo.next());
        callsLocalNo.put(call.localCallNo(), call);
        logger.info(String.format("Desregistrando o usuário %s. LocalNo 0x%04X",
                username, call.localCallNo()));
        call.unregister();
    }
    
    /**
     * Estabelece uma chamada de voz generalizada, ou seja a este peer
     * n&atilde;o importa qual &eacute; o c&oacute;decs.
     * 
     * @param number N&uacute;mero para chamar
     * @param callerID Identificador: normalmente n&uacute;mero
     * @param callerIDName Nome
     */
    public void call(String number, 
            String callerID, 
            String callerIDName) {
        VoiceCall call = new VoiceCall(this, LocalCallNo.next());
        callsLocalNo.put(call.localCallNo(), call);
        logger.info(String.format("Chamando número %s. LocaNo 0x%04X", 
                number, call.localCallNo()));
        call.call(number, callerID, callerIDName);
    }

    public void receivedData(byte[] data) {
        Frame frame = Frame.create(data);
        if (frame == null) {
            logger.warning("Recebido um frame não implementado");
            return;
        }
        // Incoming frames are matched by the sender's call number, which is our remote number.
        int remoteCallNo = frame.sourceCallNo;
        Call call = callsRemoteNo.get(remoteCallNo);
        if (call == null) {
            // A MiniFrame has no destination field, so a MiniFrame with an unknown source cannot
            // be tied to any call and is dropped.
            if (frame.type() == 0) // MiniFrame
                logger.warning(
                        String.format("Chamada c/ Remote 0x%04X não existe (MiniFrame)",
                                remoteCallNo));
            else {
                int localCallNo = ((FullFrame) frame).localCallNo();
                // A non-zero destination means the server is answering a call we started. This
                // first reply tells us its number, and the call is now indexed by it too.
                if (localCallNo != 0) {
                    call = callsLocalNo.get(localCallNo);
                    if (call == null)
                        logger.warning(String.format(
                                "Chamada c/ Local 0x%04X e Remote 0x%04X não existe",
                                localCallNo,
                                remoteCallNo));
                    else {
                        logger.warning(String.format(
                                "Chamada c/ Local 0x%04X recebeu Remote 0x%04X",
                                localCallNo, remoteCallNo));
                        call.remoteCallNo(remoteCallNo);
                        callsRemoteNo.put(remoteCallNo, call);
                    }
                } else {
                    // A destination of zero means the server is starting a new call, so a plain
                    // Call is created and indexed under both numbers.
                    localCallNo = LocalCallNo.next();
                    logger.info(String.format("Criando chamada c/ Local 0x%04X e Remote 0x%04X",
                        localCallNo, remoteCallNo));
                    call = new Call(this, localCallNo);
                    callsLocalNo.put(localCallNo, call);
                    callsRemoteNo.put(remoteCallNo, call);
                    call.remoteCallNo(remoteCallNo);
                }
            }
        }
        if (call != null) {
            logger.fine(String.format("Recebido %s da chamada c/ Local 0x%04X e Remote 0x%04X",
                frame, call.localCallNo(), remoteCallNo));
            call.process(frame);
        }
    }
}
