/*
 * Wraps a one-byte calling type-of-number value, parsed from a frame or built from an int written
 * into a fresh 1-byte buffer.
 */
package com.dg.iax.infoElements;

import com.dg.util.UnsignedFix;

public class CallingTonIE extends InfoElement {

    /**
     * These constants already carry the type in the high nibble (steps of 0x10), so they are
     * stored and returned as the whole byte with no shifting; e.g. NATIONAL_NUMBER writes 0x20.
     */
    public static final int UNKNOWN = 0x00;
    public static final int INTERNATIONAL_NUMBER = 0x10;
    public static final int NATIONAL_NUMBER = 0x20;
    public static final int NETWORK_SPECIFIC_NUMBER = 0x30;
    public static final int SUBSCRIBER_NUMBER = 0x40;
    public static final int ABBREVIATED_NUMBER = 0x60;
    public static final int RESERVED_FOR_EXTENSION = 0x70;

    CallingTonIE(byte[] frame, int index) {
        super(frame, index);
        // A length byte of 0 leaves data null, so this rejects it before typeOfNumber could need a
        // byte.
        if (data == null || data.length < 1) {
            throw new IllegalArgumentException("Info Element data too short");
        }
    }

    public CallingTonIE(int typeOfNumber) {
        super(CALLING_TON);
        data = new byte[1];
        typeOfNumber(typeOfNumber);
    }

    public int typeOfNumber() {
        return UnsignedFix.readByte(data, 0);
    }

    public void typeOfNumber(int typeOfNumber) {
        UnsignedFix.writeByte(typeOfNumber, data, 0);
    }
}
