package com.dg.iax.infoElements;

import com.dg.util.UnsignedFix;

/**
 * IAX Information Element type <b>0x2f</b>. 1) An 8-bit unsigned loss
 * percentage value. 2) A 24-bit unsigned integer representing the total
 * number of lost frames.
 */
public class RRLossIE extends InfoElement {

    RRLossIE(byte[] frame, int index) {
        super(frame, index);
        if (data == null || data.length < 4) {
            throw new IllegalArgumentException("Info Element data too short");
        }
    }

    /**
     * Percent and count use separate bytes, so setting them in either order gives the same data.
     */
    public RRLossIE(int percent, int count) {
        super(RR_LOSS);
        data = new byte[4];
        percent(percent);
        count(count);
    }

    /**
     * Returns the 24-bit count of lost frames.
     */
    public int count() {
        return (UnsignedFix.readByte(data, 1) << 16)
                | UnsignedFix.readShort(data, 2);
    }

    /**
     * Sets the 24-bit count of lost frames.
     */
    public void count(int count) {
        // Byte 1 takes bits 16-23 and bytes 2-3 the low 16 bits; 0x012345 becomes 01 23 45.
        UnsignedFix.writeByte(count >> 16, data, 1);
        UnsignedFix.writeShort(count, data, 2);
    }

    /**
     * Returns the loss percentage.
     */
    public int percent() {
        return UnsignedFix.readByte(data, 0);
    }

    /**
     * Sets the loss percentage.
     */
    public void percent(int percent) {
        UnsignedFix.writeByte(percent, data, 0);
    }
}
