/*
 * Factory methods that return new frames, each built by iax() from a subclass number and a list of
 * info elements, so a caller can still add elements or change fields before sending. Hangup and
 * registration reject share the cause pair from cause(). Registration request and release share
 * registration(), which adds the credential element only when one is given. ACK and LAGRP copy the
 * timestamp of the frame they answer, and newCall advertises Peer's format and capability.
 */
package com.dg.iax.frames;

import com.dg.iax.Causes;
import com.dg.iax.Peer;
import com.dg.iax.infoElements.CapabilityIE;
import com.dg.iax.infoElements.CauseCodeIE;
import com.dg.iax.infoElements.FormatIE;
import com.dg.iax.infoElements.IAXUnknownIE;
import com.dg.iax.infoElements.InfoElement;
import com.dg.iax.infoElements.RRDelayIE;
import com.dg.iax.infoElements.RRDroppedIE;
import com.dg.iax.infoElements.RRLossIE;
import com.dg.iax.infoElements.RROooIE;
import com.dg.iax.infoElements.RRPktsIE;
import com.dg.iax.infoElements.UTF8IE;
import com.dg.iax.infoElements.VersionIE;

import java.util.Arrays;

/**
 * Monta os frames que a chamada envia. Os n&uacute;meros de chamada, de
 * seq&uuml;&ecirc;ncia e o timestamp s&atilde;o preenchidos no envio.
 */
public final class FrameComposer {

    /**
     * Arrays.asList keeps the varargs order. With no elements the frame serializes to the 12-byte
     * header alone.
     */
    private static IAXFrame iax(int subclass, InfoElement... elements) {
        IAXFrame frame = new IAXFrame();
        frame.subclass = subclass;
        frame.elements.addAll(Arrays.asList(elements));
        return frame;
    }

    /**
     * Two elements for one code: first the text that Causes.get gives for it, then the numeric
     * code. FrameTest expects code 16 to produce the text "Normal call clearing".
     */
    private static InfoElement[] cause(int causeCode) {
        return new InfoElement[] {
                new UTF8IE(InfoElement.CAUSE, Causes.get(causeCode)),
                new CauseCodeIE(causeCode) };
    }

    /**
     * A null result gives a frame that carries only the username element.
     */
    private static IAXFrame registration(int subclass, String username, UTF8IE result) {
        IAXFrame frame = iax(subclass, new UTF8IE(InfoElement.USERNAME, username));
        if (result != null) frame.elements.add(result);
        return frame;
    }

    /** ACK do frame com o <code>timestamp</code> */
    public static IAXFrame ack(long timestamp) {
        // Unlike most frames built here, the timestamp is preset, taken from the frame being
        // acknowledged.
        IAXFrame frame = iax(4);
        frame.timestamp = timestamp;
        return frame;
    }

    /** LAGRP do LAGRQ com o <code>timestamp</code> */
    public static IAXFrame lagResponse(long timestamp) {
        IAXFrame frame = iax(12);
        frame.timestamp = timestamp;
        return frame;
    }

    public static IAXFrame ping() { return iax(2); }

    public static IAXFrame pong() { return iax(3); }

    /** PONG com as estat&iacute;sticas de recep&ccedil;&atilde;o (RR) */
    public static IAXFrame pong(int lossPercent, int framesLost, long framesReceived,
            int delay, long framesDropped, long framesOutOfOrder) {
        // Each receive statistic goes in its own element, in the order loss, packets, delay,
        // dropped, out-of-order. CallTest checks that a PING draws a PONG with the loss element.
        return iax(3, new RRLossIE(lossPercent, framesLost), new RRPktsIE(framesReceived),
                new RRDelayIE(delay), new RRDroppedIE(framesDropped),
                new RROooIE(framesOutOfOrder));
    }

    public static IAXFrame vnak() { return iax(18); }

    public static IAXFrame inval() { return iax(10); }

    /** UNSUPPORT da subclasse IAX recebida */
    public static IAXFrame unsupported(int subclass) {
        // The element carries the received subclass, so an unknown subclass 22 comes back as an
        // element whose subclass() is 22.
        return iax(33, new IAXUnknownIE(subclass));
    }

    public static IAXFrame hangup(int causeCode) { return iax(5, cause(causeCode)); }

    public static IAXFrame authenticationReply(UTF8IE result) { return iax(9, result); }

    public static IAXFrame newCall(String username, String number, String callerId,
            String callerIdName) {
        // The version element comes first, then the dialled number, caller id, caller name and
        // username, and finally the format and capability from Peer's constants.
        return iax(1, new VersionIE(2),
                new UTF8IE(InfoElement.CALLED_NUMBER, number),
                new UTF8IE(InfoElement.CALLING_NUMBER, callerId),
                new UTF8IE(InfoElement.CALLING_NAME, callerIdName),
                new UTF8IE(InfoElement.USERNAME, username),
                new FormatIE(Peer.FORMAT),
                new CapabilityIE(Peer.CAPABILITY));
    }

    /** Frame DTMF (tipo 1): a subclasse &eacute; o d&iacute;gito */
    public static FullFrame dtmf(char dtmf) {
        FullFrame frame = new FullFrame(1);
        // Assigning a char stores its code, so '5' becomes subclass 53, which is below 0x80 and is
        // serialized unchanged.
        frame.subclass = dtmf;
        return frame;
    }

    /** REGREQ, com o resultado MD5 quando houver */
    public static IAXFrame registrationRequest(String username, UTF8IE result) {
        return registration(13, username, result);
    }

    /** REGREL, com o resultado MD5 quando houver */
    public static IAXFrame registrationRelease(String username, UTF8IE result) {
        return registration(17, username, result);
    }

    public static IAXFrame registrationReject(int causeCode) { return iax(16, cause(causeCode)); }
}
