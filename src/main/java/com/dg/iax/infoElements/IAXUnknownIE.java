/*
 * Carries a one-byte subclass value at data offset 0; parsing rejects an element with no data, and
 * the public constructor fills a fresh 1-byte buffer through subclass(int).
 */
package com.dg.iax.infoElements;

import com.dg.util.UnsignedFix;

public class IAXUnknownIE extends InfoElement {

    IAXUnknownIE(byte[] frame, int index) {
        super(frame, index);
        if (data == null || data.length < 1) {
            throw new IllegalArgumentException("Info Element data too short");
        }
    }

    public IAXUnknownIE(int subclass) {
        super(IAX_UNKNOWN);
        data = new byte[1];
        subclass(subclass);
    }

    public int subclass() {
        return UnsignedFix.readByte(data, 0);
    }

    public void subclass(int subclass) {
        UnsignedFix.writeByte(subclass, data, 0);
    }
}
