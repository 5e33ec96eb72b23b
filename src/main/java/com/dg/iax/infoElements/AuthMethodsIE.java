/*
 * Holds an authentication-method bitmask as a 2-byte value at data offset 0, where each constant
 * is a separate bit, so several methods can be combined with OR and tested with hasMethod.
 */
package com.dg.iax.infoElements;

import com.dg.util.UnsignedFix;

public class AuthMethodsIE extends InfoElement {

    public static final int PLAIN_TEXT = 0x01;
    public static final int MD5 = 0x02;
    public static final int RSA = 0x04;

    AuthMethodsIE(byte[] frame, int index) {
        super(frame, index);
        if (data == null || data.length < 2) {
            throw new IllegalArgumentException("Info Element data too short");
        }
    }

    public AuthMethodsIE(int method) {
        super(AUTH_METHODS);
        data = new byte[2];
        method(method);
    }

    /**
     * True when any bit of the argument is set in the stored mask; e.g. stored 0x03 with MD5
     * (0x02) gives 0x02, true, while RSA (0x04) gives 0, false.
     */
    public boolean hasMethod(int method) {
        return (method() & method) > 0;
    }

    public int method() {
        return UnsignedFix.readShort(data, 0);
    }

    public void method(int method) {
        UnsignedFix.writeShort(method, data, 0);
    }
}
