package com.dg.iax.frames;

import com.dg.iax.Peer;

/**
 * Full frame de voz (tipo 2): a subclasse &eacute; o formato do &aacute;udio.
 */
public class VoiceFrame extends FullFrame {

    public byte[] samples = new byte[0];

    public VoiceFrame() {
        super(2);
        // Defaults to Peer.FORMAT, which FrameTest sees serialized as 4.
        subclass = (int) Peer.FORMAT;
    }

    @Override
    void payload(byte[] data, int index) {
        // There is no length field: everything after the header is audio.
        samples = new byte[data.length - index];
        System.arraycopy(data, index, samples, 0, samples.length);
    }

    @Override
    byte[] payload() {
        return samples;
    }
}
