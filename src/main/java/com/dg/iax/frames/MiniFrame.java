package com.dg.iax.frames;

import com.dg.util.UnsignedFix;

/**
 * Mini frame de voz: s&oacute; os 16 bits baixos do timestamp e o &aacute;udio.
 */
public class MiniFrame extends Frame {

    /**
     * Only the low 16 bits of the call timestamp.
     */
    public int timestamp;
    public byte[] samples = new byte[0];

    public int type() {
        return 0;
    }

    public byte[] serialize() {
        byte[] data = new byte[4 + samples.length];
        // The F bit is clear; a source of 0 would read back as a meta frame and be rejected.
        UnsignedFix.writeShort(sourceCallNo & 0x7FFF, data, 0);
        UnsignedFix.writeShort(timestamp, data, 2);
        System.arraycopy(samples, 0, data, 4, samples.length);
        return data;
    }
}
