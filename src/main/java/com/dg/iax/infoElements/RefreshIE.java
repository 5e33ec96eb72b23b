/*
 * Carries a 2-byte refresh value at data offset 0; parsed elements need at least 2 data bytes, and
 * built ones start from a fresh 2-byte buffer filled by refresh(int).
 */
package com.dg.iax.infoElements;

import com.dg.util.UnsignedFix;

public class RefreshIE extends InfoElement {

    RefreshIE(byte[] frame, int index) {
        super(frame, index);
        if (data == null || data.length < 2) {
            throw new IllegalArgumentException("Info Element data too short");
        }
    }

    public RefreshIE(int refresh) {
        super(REFRESH);
        data = new byte[2];
        refresh(refresh);
    }

    public int refresh() {
        return UnsignedFix.readShort(data, 0);
    }

    public void refresh(int refresh) {
        UnsignedFix.writeShort(refresh, data, 0);
    }
}
