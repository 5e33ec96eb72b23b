/*
 * Carries a 4-byte packet count at data offset 0, exposed as a long, parsed from a frame or built
 * from a value.
 */
package com.dg.iax.infoElements;

import com.dg.util.UnsignedFix;

/**
 * IAX Information Element type <b>0x30</b>.
 */
public class RRPktsIE extends InfoElement {

    RRPktsIE(byte[] frame, int index) {
        super(frame, index);
        // Data longer than 4 bytes is accepted, but only the first 4 are read by count().
        if (data == null || data.length < 4) {
            throw new IllegalArgumentException("Info Element data too short");
        }
    }

    public RRPktsIE(long count) {
        super(RR_PKTS);
        // The buffer must exist before count(long) writes into it.
        data = new byte[4];
        count(count);
    }

    /**
     * Returns a count.
     */
    public long count() {
        return UnsignedFix.readInt(data, 0);
    }

    /**
     * Sets a count.
     */
    public void count(long count) {
        UnsignedFix.writeInt(count, data, 0);
    }
}
