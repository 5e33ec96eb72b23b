/*
 * Carries a 4-byte count at data offset 0 as a long; parsing rejects fewer than 4 data bytes, and
 * the public constructor fills a fresh 4-byte buffer.
 */
package com.dg.iax.infoElements;

import com.dg.util.UnsignedFix;

public class RROooIE extends InfoElement {

    RROooIE(byte[] frame, int index) {
        super(frame, index);
        if (data == null || data.length < 4) {
            throw new IllegalArgumentException("Info Element data too short");
        }
    }

    public RROooIE(long count) {
        super(RR_OOO);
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
