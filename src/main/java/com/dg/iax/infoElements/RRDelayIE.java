/*
 * Carries a 2-byte delay value at data offset 0; parsed elements need at least 2 data bytes, and
 * built ones start from a fresh 2-byte buffer filled by delay(int).
 */
package com.dg.iax.infoElements;

import com.dg.util.UnsignedFix;

public class RRDelayIE extends InfoElement {

    RRDelayIE(byte[] frame, int index) {
        super(frame, index);
        if (data == null || data.length < 2) {
            throw new IllegalArgumentException("Info Element data too short");
        }
    }

    public RRDelayIE(int delay) {
        super(RR_DELAY);
        data = new byte[2];
        delay(delay);
    }

    public int delay() {
        return UnsignedFix.readShort(data, 0);
    }

    public void delay(int delay) {
        UnsignedFix.writeShort(delay, data, 0);
    }
}
