package com.dg.iax.infoElements;

import com.dg.util.UnsignedFix;

/**
 * Carries a 2-byte version number at data offset 0; parsing rejects fewer than 2 data bytes, and
 * the public constructor fills a fresh 2-byte buffer through version(int).
 */
public class VersionIE extends InfoElement {

    VersionIE(byte[] frame, int index) {
        super(frame, index);
        if (data == null || data.length < 2) {
            throw new IllegalArgumentException("Info Element data too short");
        }
    }

    public VersionIE(int version) {
        super(VERSION);
        data = new byte[2];
        version(version);
    }

    public int version() {
        return UnsignedFix.readShort(data, 0);
    }

    public void version(int version) {
        UnsignedFix.writeShort(version, data, 0);
    }
}
