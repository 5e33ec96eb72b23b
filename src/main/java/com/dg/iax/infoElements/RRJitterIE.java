/*
 * Carries a 4-byte jitter value, named count, at data offset 0 as a long; parsing needs at least 4
 * data bytes, and the public constructor fills a fresh buffer.
 */
package com.dg.iax.infoElements;

import com.dg.util.UnsignedFix;

public class RRJitterIE extends InfoElement {

    RRJitterIE(byte[] frame, int index) {
        super(frame, index);
        if (data == null || data.length < 4) {
            throw new IllegalArgumentException("Info Element data too short");
        }
    }

    public RRJitterIE(long count) {
        super(RR_JITTER);
        data = new byte[4];
        count(count);
    }

    public long count() {
        return UnsignedFix.readInt(data, 0);
    }

    public void count(long count) {
        UnsignedFix.writeInt(count, data, 0);
    }
}
