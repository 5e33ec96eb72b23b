/*
 * Carries a single-byte cause code, either parsed from a frame element with at least one data byte
 * or built from an int written into a fresh 1-byte buffer.
 */
package com.dg.iax.infoElements;

import com.dg.util.UnsignedFix;

public class CauseCodeIE extends InfoElement {

    CauseCodeIE(byte[] frame, int index) {
        super(frame, index);
        if (data == null || data.length < 1) {
            throw new IllegalArgumentException("Info Element data too short");
        }
    }

    public CauseCodeIE(int code) {
        super(CAUSE_CODE);
        data = new byte[1];
        code(code);
    }

    public int code() {
        return UnsignedFix.readByte(data, 0);
    }

    public void code(int code) {
        UnsignedFix.writeByte(code, data, 0);
    }
}
