/*
 * Runs one registration or unregistration exchange with the server for its Peer. Peer creates a
 * new instance for each request and calls register() or unregister() once, which sets the flag
 * that later frames are checked against. The first request goes out without credentials. A REGAUTH
 * reply is answered with an MD5 result built from the peer password and the server's challenge,
 * and REGACK or REGREJ then ends the exchange. Every failure path reports through Peer,
 * invalidates this call and sends a REGREJ with its own cause code; other frames fall through to
 * Call.
 */
package com.dg.iax;

import com.dg.iax.frames.FrameComposer;
import com.dg.iax.frames.FullFrame;
import com.dg.iax.frames.IAXFrame;
import com.dg.iax.infoElements.AuthMethodsIE;
import com.dg.iax.infoElements.CauseCodeIE;
import com.dg.iax.infoElements.InfoElement;
import com.dg.iax.infoElements.RefreshIE;
import com.dg.iax.infoElements.UTF8IE;
import com.dg.util.MD5Digest;

import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;

/**
 * Gerenciamento especializado de registros. Processa os tipos REGAUTH,
 * REGACK e REGREJ; tudo mais &eacute; tratado na superclasse.
 */
final public class RegistrationCall extends Call {
    
    /**
     * Set by register(). It tells REGAUTH which request to repeat, and it lets REGACK start the
     * peer's re-registration schedule.
     */
    private volatile boolean registering = false;
    /**
     * Set by unregister(). A REGACK for an unregistration only acknowledges and closes the call,
     * with no registered callback.
     */
    private volatile boolean unregistering = false;
    
    RegistrationCall(Peer peer, int localCallNo) {
        super(peer, localCallNo);
    }

    /**
     * Confirma o registro e agenda o reregistro no peer.
     * 
     * @param frame Frame REGACK
     */
    protected void processRegAck(IAXFrame frame) {
        // A missing USERNAME is treated as a malformed REGACK. An ACK naming another account is
        // refused as well, with a different cause code.
        UTF8IE username = (UTF8IE) frame.getIEByType(InfoElement.USERNAME);
        if (username == null) {
            logger.log(Level.SEVERE, "REGACK sem todos IEs necessários", loggerId);
            netStat.framesDropped++;
            peer.registrationError();
            invalidate();
            send(FrameComposer.registrationReject(96));
        } else if (!username.text().equals(peer.username)) {
            logger.log(Level.SEVERE, "REGACK c/ username incorreto: " + username.text(), loggerId);
            netStat.framesDropped++;
            peer.registrationError();
            invalidate();
            send(FrameComposer.registrationReject(100));
        } else {
            // Only a registration reports success. Without a REFRESH IE, 60 seconds is assumed, so
            // Peer.registered schedules re-registration every round(60 * 0.8) = 48 seconds. Later
            // ACKs leave the schedule alone because Peer already counts itself as registered.
            if (registering) {
                RefreshIE refresh = (RefreshIE) frame.getIEByType(InfoElement.REFRESH);
                peer.registered(refresh == null ? 60 : refresh.refresh());
            }
            invalidate();
            send(FrameComposer.ack(frame.timestamp));
        }
    }
    
    /**
     * Este m&eacute;todo autentica. Registros e desregistros s&atilde;o
     * tratados aqui tamb&eacute;m.
     * 
     * @param frame Frame REGAUTH
     */
    protected void processRegAuth(IAXFrame frame) {
        UTF8IE username = (UTF8IE) frame.getIEByType(InfoElement.USERNAME);
        AuthMethodsIE methods = (AuthMethodsIE) frame.getIEByType(InfoElement.AUTH_METHODS);
        UTF8IE challenge = (UTF8IE) frame.getIEByType(InfoElement.CHALLENGE);
        // All three IEs are required. The checks run in order, so a frame missing any IE is
        // rejected before the username is compared.
        if (username == null || methods == null || challenge == null) {
            logger.log(Level.SEVERE, "REGAUTH sem todos IEs necessários", loggerId);
            netStat.framesDropped++;
            peer.registrationError();
            invalidate();
            send(FrameComposer.registrationReject(96));
        } else if (!username.text().equals(peer.username)) {
            logger.log(Level.SEVERE, "REGAUTH c/ username incorreto: " + username.text(), loggerId);
            netStat.framesDropped++;
            peer.registrationError();
            invalidate();
            send(FrameComposer.registrationReject(100));
        } else if (!methods.hasMethod(AuthMethodsIE.MD5)) {
            logger.log(Level.SEVERE, "REGAUTH sem MD5", loggerId);
            netStat.framesDropped++;
            peer.registrationError();
            invalidate();
            send(FrameComposer.registrationReject(69));
        } else {
            // The result IE starts empty and is filled only after the digest succeeds.
            UTF8IE result = new UTF8IE(InfoElement.MD5_RESULT, "");
            try {
                result.text(MD5Digest.challenge(peer.password, challenge.text()));
                // The original request is resent, now carrying the MD5 result; the flag set when
                // the exchange began decides which request that is. With neither flag set the
                // challenge was not asked for, and the call is refused.
                if (registering)
                    send(FrameComposer.registrationRequest(peer.username, result));
                else if (unregistering)
                    send(FrameComposer.registrationRelease(peer.username, result));
                else {
                    logger.log(Level.SEVERE, "REGAUTH sem register ou unregister", loggerId);
                    netStat.framesDropped++;
                    peer.registrationError();
                    invalidate();
                    send(FrameComposer.registrationReject(98));
                }
            } catch (NoSuchAlgorithmException e) {
                logger.log(Level.SEVERE, e.getMessage(), loggerId);
                netStat.framesDropped++;
                peer.registrationError();
                invalidate();
                send(FrameComposer.registrationReject(41));
            }
        }
    }

    /**
     * Ao receber REGREJ pressup&otilde;s que o peer foi mesmo recusado
     * e chamo o callback.
     * 
     * @param frame Frame REGREJ
     * @see Peer.registrationRejected(int, String)
     */
    protected void processRegRej(IAXFrame frame) {
        // The rejection reaches the peer only if this instance sent a request. Missing cause IEs
        // become 0 and an empty string, and the frame is acknowledged either way.
        if (registering || unregistering) {
            CauseCodeIE causeCode = (CauseCodeIE) frame.getIEByType(InfoElement.CAUSE_CODE);
            UTF8IE cause = (UTF8IE) frame.getIEByType(InfoElement.CAUSE);
            peer.registrationRejected(causeCode == null ? 0 : causeCode.code(), cause == null ? "" : cause.text());
        }
        invalidate();
        send(FrameComposer.ack(frame.timestamp));
    }
    
    /**
     * Envia registro.
     * 
     * @see FrameComposer.registrationRequest(String, UTF8IE)
     */
    void register() {
        registering = true;
        // The request goes through process(), which sends it on the call's worker thread.
        // The first attempt carries no MD5 result; REGAUTH supplies the challenge.
        process(FrameComposer.registrationRequest(peer.username, null));
    }
    
    /**
     * Envia des-registro.
     * 
     * @see FrameComposer.registrationRelease(String, UTF8IE)
     */
    void unregister() {
        // Takes the same path as register() but marks the exchange as a release. A REGAUTH
        // challenge is then answered with a release, and the REGACK triggers no registered
        // callback.
        unregistering = true;
        process(FrameComposer.registrationRelease(peer.username, null));
    }
    
    @Override
    protected void processFullFrame(FullFrame frame) {
        if (frame.type() == 6) { // IAX
            switch(frame.subclass) {
                case 14: // REGAUTH
                    processRegAuth((IAXFrame) frame);
                    break;
                case 15: // REGACK
                    processRegAck((IAXFrame) frame);
                    break;
                case 16: // REGREJ
                    processRegRej((IAXFrame) frame);
                    break;
                default:
                    super.processFullFrame(frame);
                    break;
            }
        } else super.processFullFrame(frame);
    }
}
