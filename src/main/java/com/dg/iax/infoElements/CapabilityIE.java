/*
 * Carries a 4-byte capability value at data offset 0, exposed as a long and read and written
 * through UnsignedFix.
 */
package com.dg.iax.infoElements;

import com.dg.util.UnsignedFix;

public class CapabilityIE extends InfoElement {

    CapabilityIE(byte[] frame, int index) {
        super(frame, index);
        // At least 4 data bytes are needed; longer data is accepted, but only the first 4 are
        // read.
        if (data == null || data.length < 4) {
            throw new IllegalArgumentException("Info Element data too short");
        }
    }

    public CapabilityIE(long capability) {
        super(CAPABILITY);
        data = new byte[4];
        capability(capability);
    }

    public long capability() {
        return UnsignedFix.readInt(data, 0);
    }

    public void capability(long capability) {
        UnsignedFix.writeInt(capability, data, 0);
    }
}
