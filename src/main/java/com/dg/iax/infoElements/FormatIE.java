/*
 * Carries a 4-byte format value at data offset 0 as a long; parsed elements need at least 4 data
 * bytes, and built ones start from a zeroed 4-byte buffer.
 */
package com.dg.iax.infoElements;

import com.dg.util.UnsignedFix;

public class FormatIE extends InfoElement {

    FormatIE(byte[] frame, int index) {
        super(frame, index);
        if (data == null || data.length < 4) {
            throw new IllegalArgumentException("Info Element data too short");
        }
    }

    public FormatIE(long format) {
        super(FORMAT);
        data = new byte[4];
        format(format);
    }

    public long format() {
        return UnsignedFix.readInt(data, 0);
    }

    public void format(long format) {
        UnsignedFix.writeInt(format, data, 0);
    }
}
