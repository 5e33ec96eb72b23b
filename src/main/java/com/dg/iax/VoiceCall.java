/*
 * Drives one outgoing voice call through its states. call() moves it to WAITING and sends the
 * new-call request; an ACCEPT with a usable format moves it to LINKED, ANSWER moves it to UP, and
 * a hangup, reject or protocol error moves it to DOWN. Incoming frames arrive through
 * processFullFrame and processMiniFrame, which check the current state before acting and report to
 * the peer's listener. While the call is UP, received audio is decoded with the codec chosen at
 * ACCEPT and passed to the listener, and sendAudio encodes outgoing audio with that same codec.
 */
package com.dg.iax;

import com.dg.audio.codec.Codec;
import com.dg.iax.frames.ControlFrame;
import com.dg.iax.frames.FrameComposer;
import com.dg.iax.frames.FullFrame;
import com.dg.iax.frames.IAXFrame;
import com.dg.iax.frames.MiniFrame;
import com.dg.iax.frames.VoiceFrame;
import com.dg.iax.infoElements.AuthMethodsIE;
import com.dg.iax.infoElements.CauseCodeIE;
import com.dg.iax.infoElements.FormatIE;
import com.dg.iax.infoElements.InfoElement;
import com.dg.iax.infoElements.UTF8IE;
import com.dg.util.MD5Digest;

import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;

/**
 * Esta classe gerencia o estado da chamada IAX, controlando tranmiss&atilde;o
 * de voz, comandos e callbacks.
 */
final public class VoiceCall extends Call {

    /**
     * INITIAL lasts until call(), WAITING until ACCEPT, and LINKED between ACCEPT and ANSWER. UP
     * is the only state in which audio is sent or played, and DOWN follows a hangup, reject or
     * error.
     */
    public enum State { INITIAL, WAITING, LINKED, UP, DOWN }
    
    private String number;
    private Codec codec;
    /**
     * Holds the format the server chose in ACCEPT, and 0 until then. A received VoiceFrame
     * subclass must equal it exactly.
     */
    private long voiceFormat = 0L;
    /**
     * Full timestamp of the last accepted audio frame. MiniFrames carry only its low 16 bits and
     * are rebuilt from this value.
     */
    private long lastRecvVoiceTimestamp;
    /**
     * True until the first outgoing audio while UP, which is sent as a full VoiceFrame. Nothing in
     * this class sets it back, so all later audio goes out as MiniFrames.
     */
    private boolean sendVoiceFrame = true;
    private State state = State.INITIAL;
    /**
     * Set by the first VoiceFrame received while UP. Until then MiniFrames have no timestamp base
     * and are answered with VNAK.
     */
    private boolean voiceFrameReceived = false;
    
    VoiceCall(Peer peer, int localCallNo) {
        super(peer, localCallNo);
    }
    
    /**
     * Verifica o formato aceito e ativa o codec.
     * 
     * @param frame Frame ACCEPT
     */
    private void processAccept(IAXFrame frame) {
        // ACCEPT is valid only as the answer to the new-call request.
        if (state != State.WAITING) {
            logger.log(Level.SEVERE, "ACCEPT recebido fora do escopo", loggerId);
            state = State.DOWN;
            netStat.framesDropped++;
            peer.listener.error(this);
            invalidate();
            send(FrameComposer.hangup(98));
        } else {
            FormatIE format = (FormatIE) frame.getIEByType(InfoElement.FORMAT);
            if (format == null) {
                logger.log(Level.SEVERE, "ACCEPT sem Format IE", loggerId);
                state = State.DOWN;
                netStat.framesDropped++;
                peer.listener.error(this);
                invalidate();
                send(FrameComposer.hangup(96));
            } else {
                voiceFormat = format.format();
                codec = MediaFormats.codec(format.format());
                // voiceFormat and codec are stored before this test. The format must share a bit
                // with CAPABILITY (ULAW or LIN16) and map to a codec; a LIN16 accept passes, while
                // a format with neither bit ends the call with cause 29.
                if ((voiceFormat & Peer.CAPABILITY) != 0L && codec != null) {
                    state = State.LINKED;
                    send(FrameComposer.ack(frame.timestamp));
                } else {
                    logger.log(Level.SEVERE, "ANSWER com codec inválido", loggerId);
                    state = State.DOWN;
                    netStat.framesDropped++;
                    peer.listener.error(this);
                    invalidate();
                    send(FrameComposer.hangup(29));
                }
            }
        }
    }

    /**
     * Envia callback.
     * 
     * @param frame Frame ANSWER
     */
    private void processAnswer(ControlFrame frame) {
        // ANSWER counts only after ACCEPT. An early or repeated answer is dropped without ending
        // the call.
        if (state == State.LINKED) {
            state = State.UP;
            peer.listener.answered(this);
        } else {
            logger.log(Level.WARNING, "ANSWER recebido fora do escopo. Ignorando...", loggerId);
            netStat.framesDropped++;
        }
    }
    
    /**
     * Responde ao desafio de autentica&ccedil;&atilde;o com MD5.
     * 
     * @param frame Frame AUTHREQ
     */
    private void processAuthReq(IAXFrame frame) {
        // AUTHREQ is only valid while WAITING. After a successful reply the state stays WAITING,
        // so the ACCEPT or REJECT that follows is still handled.
        if (state != State.WAITING) {
            logger.log(Level.SEVERE, "AUTHREQ recebido fora de escopo", loggerId);
            state = State.DOWN;
            netStat.framesDropped++;
            peer.listener.error(this);
            invalidate();
            send(FrameComposer.hangup(98));
        } else {
            // The checks run in order: all three IEs present, a matching username, then MD5
            // offered. Each failure ends the call with its own cause code.
            UTF8IE username = (UTF8IE) frame.getIEByType(InfoElement.USERNAME);
            AuthMethodsIE methods = (AuthMethodsIE) frame.getIEByType(InfoElement.AUTH_METHODS);
            UTF8IE challenge = (UTF8IE) frame.getIEByType(InfoElement.CHALLENGE);
            if (username == null || methods == null || challenge == null) {
                logger.log(Level.SEVERE, "AUTHREQ sem todos IEs necessários", loggerId);
                state = State.DOWN;
                netStat.framesDropped++;
                peer.listener.error(this);
                invalidate();
                send(FrameComposer.hangup(96));
            } else if (!username.text().equals(peer.username)) {
                logger.log(Level.SEVERE, "AUTHREQ c/ username incorreto: " + username.text(), loggerId);
                state = State.DOWN;
                netStat.framesDropped++;
                peer.listener.error(this);
                invalidate();
                send(FrameComposer.hangup(100));
            } else if (!methods.hasMethod(AuthMethodsIE.MD5)) {
                logger.log(Level.SEVERE, "AUTHREQ sem MD5", loggerId);
                state = State.DOWN;
                netStat.framesDropped++;
                peer.listener.error(this);
                invalidate();
                send(FrameComposer.hangup(69));
            } else {
                try {
                    UTF8IE result = new UTF8IE(InfoElement.MD5_RESULT, MD5Digest.challenge(peer.password, challenge.text()));
                    send(FrameComposer.authenticationReply(result));
                } catch (NoSuchAlgorithmException e) {
                    logger.log(Level.SEVERE, e.getMessage(), loggerId);
                    state = State.DOWN;
                    netStat.framesDropped++;
                    peer.listener.error(this);
                    invalidate();
                    send(FrameComposer.hangup(41));
                }
            }
        }
    }
    
    /**
     * Confirma, envia callback e invalida a chamada.
     * 
     * @param frame Frame
     */
    private void processHangup(IAXFrame frame) {
        // Acknowledged first and handled in any state. Missing cause IEs become 0 and an empty
        // string.
        send(FrameComposer.ack(frame.timestamp));
        state = State.DOWN;
        CauseCodeIE code = (CauseCodeIE) frame.getIEByType(InfoElement.CAUSE_CODE);
        UTF8IE cause = (UTF8IE) frame.getIEByType(InfoElement.CAUSE);
        peer.listener.hangup(this, 
                code != null ? code.code() : 0,
                cause != null ? cause.text() : "");
        invalidate();
    }

    /**
     * Desliga chamada e envia callback com codigos recebidos.
     * 
     * @param frame Frame
     */
    private void processReject(IAXFrame frame) {
        send(FrameComposer.ack(frame.timestamp));
        // REJECT is expected only while WAITING. In any other state the listener gets error
        // instead of rejected, but the call is acknowledged and invalidated either way.
        if (state != State.WAITING) {
            logger.log(Level.SEVERE, "REJECT recebido fora do escopo", loggerId);
            state = State.DOWN;
            netStat.framesDropped++;
            peer.listener.error(this);
        } else {
            CauseCodeIE code = (CauseCodeIE) frame.getIEByType(InfoElement.CAUSE_CODE);
            UTF8IE cause = (UTF8IE) frame.getIEByType(InfoElement.CAUSE);
            peer.listener.rejected(this,
                    code != null ? code.code() : 0,
                    cause != null ? cause.text() : "");
        }
        invalidate();
    }

    /**
     * Envia callback.
     * 
     * @param frame Frame RINGING
     */
    private void processRinging(ControlFrame frame) {
        // RINGING is reported only between ACCEPT and ANSWER; otherwise it is counted and dropped.
        if (state == State.LINKED) peer.listener.ringing(this);
        else { 
            logger.log(Level.WARNING, "RINGING recebido fora do escopo. Ignorando...", loggerId);
            netStat.framesDropped++;
        }
    }

    /**
     * Processa &aacute;udio e retransmite pro peer
     * com o &aacute;udio decodificado.
     * 
     * @param voiceFrame VoiceFrame
     */
    private void processVoice(VoiceFrame voiceFrame) {
        // Voice that arrives outside UP is still acknowledged but never decoded.
        if (state != State.UP) {
            logger.log(Level.WARNING, "VoiceFrame recebido fora do escopo", loggerId);
            netStat.framesDropped++;
            send(FrameComposer.ack(voiceFrame.timestamp));
        } else {
            // Set before the format check, so even a mismatched frame marks voice as received.
            voiceFrameReceived = true;
            // The subclass carries the audio format. Any difference from the accepted format ends
            // the call with cause 47.
            if (voiceFrame.subclass != voiceFormat) {
                logger.log(Level.SEVERE, "VoiceFrame com codec errado", loggerId);
                state = State.DOWN;
                peer.listener.error(this);
                invalidate();
                send(FrameComposer.hangup(47));
            } else {
                send(FrameComposer.ack(voiceFrame.timestamp));
                // This full timestamp becomes the base for rebuilding later MiniFrame timestamps.
                lastRecvVoiceTimestamp = voiceFrame.timestamp;
                peer.listener.audio(this,
                        codec.decode(voiceFrame.samples, 0, voiceFrame.samples.length));
            }
        }
    }

    void call(String number, 
            String callerId, 
            String callerIdName) { 
        this.number = number;
        // WAITING is set before the request is sent, so that the ACCEPT, AUTHREQ or REJECT
        // answering it is accepted.
        state = State.WAITING;
        process(FrameComposer.newCall(peer.username, number, callerId, callerIdName));
        schedulePings();
    }
    
    public Codec codec() { return codec; }
    
    /**
     * @return N&uacute;mero chamado
     */
    public String number() { return number; }
    
    /**
     * @return Estado da chamada
     */
    public State state() { return state; }
    
    /**
     * Envia &aacute;udio para Asterisk.
     * 
     * @param samples &Aacute;udio
     */
    public void sendAudio(byte[] samples) {
        // Audio offered outside UP is discarded. UP can only be reached from LINKED, which
        // required a non-null codec, so codec is set here.
        if (state == State.UP) {
            if (sendVoiceFrame) {
                sendVoiceFrame = false;
                VoiceFrame frame = new VoiceFrame();
                frame.samples = codec.encode(samples, 0, samples.length);
                // The subclass is set only for ULAW and LIN16. Any other format leaves it at
                // VoiceFrame's default.
                switch((int) voiceFormat) {
                case MediaFormats.ULAW: frame.subclass = MediaFormats.ULAW; break;
                case MediaFormats.LIN16: frame.subclass = MediaFormats.LIN16; break;
                }
                send(frame);
            } else {
                MiniFrame frame = new MiniFrame();
                frame.samples = codec.encode(samples, 0, samples.length);
                send(frame);
            }
        }
    }
    
    /**
     * Desconecta a chamada
     */
    public void hangup() { state = State.DOWN; send(FrameComposer.hangup(16)); }
    
    /**
     * Envia um tone DTMF para o servidor.
     * 
     * @param dtmf D&iacute;gito DTMF
     */
    public void dtmf(char dtmf) { process(FrameComposer.dtmf(dtmf)); }
    
    @Override
    protected void processFullFrame(FullFrame frame) {
        if (frame.type() == 6) { // IAX
            switch(frame.subclass) {
            case 7: // ACCEPT
                processAccept((IAXFrame) frame);
                break;
            case 8: // AUTHREQ
                processAuthReq((IAXFrame) frame);
                break;
            case 5: // HANGUP
                processHangup((IAXFrame) frame);
                break;
            case 6: // REJECT
                processReject((IAXFrame) frame);
                break;
            default:
                super.processFullFrame(frame);
                break;
            }
        } else if (frame.type() == 4) { // CONTROL
            // Every control frame is acknowledged before dispatch, including unimplemented ones.
            send(FrameComposer.ack(frame.timestamp));
            switch(frame.subclass) {
            case 4: // ANSWER
                processAnswer((ControlFrame) frame);
                break;
            case 3: // RINGING
                processRinging((ControlFrame) frame);
                break;
            default:
                logger.log(Level.WARNING, String.format(
                        "Recebido Control Frame não implementado: %d",
                        frame.subclass), loggerId);
                break;
            }
        } else if (frame.type() == 2) { // VOICE
            processVoice((VoiceFrame) frame);
        } else super.processFullFrame(frame);
    }
    
    @Override
    protected void processMiniFrame(MiniFrame frame) {
        // MiniFrames in any other state are dropped without a reply.
        if (state != State.UP) {
            logger.log(Level.WARNING, "Mini Frame recebido fora de escopo. Ignorando...", loggerId);
            netStat.framesDropped++;
        } else if (!voiceFrameReceived) {
            logger.log(Level.WARNING, "Mini Frame recebido antes de Voice Frame. Enviando VNAK", loggerId);
            send(FrameComposer.vnak());
        } else {
            // The high 16 bits come from the last accepted timestamp and the low 16 bits from the
            // frame. Last 0x0001FFF0 with frame 0x0010 gives 0x00010010; the gap 0xFFE0 exceeds
            // 0xF000, so the value becomes 0x00020010 and is accepted. Last 0x00010500 with frame
            // 0x0400 gives 0x00010400, a gap of only 0x100, so the frame is counted as out of
            // order.
            long newTimestamp = (lastRecvVoiceTimestamp & 0xFFFF0000L)
                    | (frame.timestamp & 0x0000FFFFL);
            // A gap of more than 0xF000 backwards is taken as a wrap of the low 16 bits, and
            // 0x00010000 is added to push the value forward.
            if (lastRecvVoiceTimestamp - newTimestamp > 0x0000F000L)
                // houve roll-over dos 16 bits baixos do timestamp
                newTimestamp += 0x00010000L;
            // Only strictly newer timestamps are played. Duplicates and late frames are counted
            // and dropped without advancing the timestamp.
            if (newTimestamp > lastRecvVoiceTimestamp) {
                if (codec == null) {
                    logger.log(Level.WARNING, "MiniFrame recebido sem codec estabelecido. Enviando VNAK", loggerId);
                    send(FrameComposer.vnak());
                } else {
                    lastRecvVoiceTimestamp = newTimestamp;
                    peer.listener.audio(this,
                            codec.decode(frame.samples, 0, frame.samples.length));
                }
            } else netStat.framesOutOfOrder++;
        }
    }
}
