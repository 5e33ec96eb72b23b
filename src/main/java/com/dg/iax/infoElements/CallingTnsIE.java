package com.dg.iax.infoElements;

import com.dg.util.UnsignedFix;

/**
 * Byte 0 packs the type of number in bits 4-6 and the plan in bits 0-3; byte 1 holds the network
 * ID.
 */
public class CallingTnsIE extends InfoElement {

    public static final int PLAN_UNKNOWN = 0x00;
    public static final int PLAN_CALLER_IDENTIFICATION_CODE = 0x01;
    public static final int PLAN_DATA_NETWORK_IDENTIFICATION_CODE = 0x03;

    public static final int TON_USER_SPECIFIED = 0x00;
    public static final int TON_NATIONAL_NETWORK_IDENTIFICATION = 0x02;
    public static final int TON_INTERNATIONAL_NETWORK_IDENTIFICATION = 0x03;

    /**
     * Two data bytes are required so netId() can read byte 1.
     */
    CallingTnsIE(byte[] frame, int index) {
        super(frame, index);
        if (data == null || data.length < 2) {
            throw new IllegalArgumentException("Info Element data too short");
        }
    }

    /**
     * Creates an instance of CallingTnsIE with default Network ID = 0.
     * @param ton Specifies a type of number for this Calling TNS.
     * @param plan A plan used for this Calling TNS Info Element.
     */
    public CallingTnsIE(int ton, int plan) {
        // Byte 1 stays zero from the new array, which gives the default network ID of 0.
        super(CALLING_TNS);
        data = new byte[2];
        typeOfNumber(ton);
        plan(plan);
    }

    /**
     * Creates an instance of CallingTnsIE.
     * @param ton Specifies a type of number for this Calling TNS.
     * @param plan A plan used for this Calling TNS Info Element.
     * @param netId A Network ID for this Calling TNS Info Element.
     */
    public CallingTnsIE(int ton, int plan, char netId) {
        super(CALLING_TNS);
        data = new byte[2];
        typeOfNumber(ton);
        plan(plan);
        netId(netId);
    }

    /**
     * Reads a type of number for this Calling TNS.
     * @return A type of number.
     */
    public int typeOfNumber() {
        // Example: a byte 0 of 0x21 gives type of number 2.
        return (UnsignedFix.readByte(data, 0) & 0x70) >> 4;
    }

    /**
     * Sets Type of Number for this Calling TNS Info Element.
     * @param ton A type of number.
     */
    public void typeOfNumber(int ton) {
        int byte0 = UnsignedFix.readByte(data, 0);
        // Clears only bits 4-6 so the plan and bit 7 survive; ton 2 over 0x01 gives 0x21.
        byte0 &= 0x8f;
        byte0 |= (ton & 0x07) << 4;
        UnsignedFix.writeByte(byte0, data, 0);
    }

    /**
     * Reads a plan associted with this Calling TNS.
     * @return A plan.
     */
    public int plan() {
        // Bits 4-7 are ignored; 0x21 gives plan 1.
        return UnsignedFix.readByte(data, 0) & 0x0f;
    }

    /**
     * Sets a Plan for this Calling TNS Info Element.
     * @param plan A plan used for this Calling TNS Info Element.
     */
    public void plan(int plan) {
        int byte0 = UnsignedFix.readByte(data, 0);
        byte0 &= 0xf0; // preserve ton if any
        byte0 |= plan & 0x0f;
        UnsignedFix.writeByte(byte0, data, 0);
    }

    /**
     * Reads a Network ID number for this Calling TNS.
     * @return A network ID.
     */
    public char netId() {
        return (char) UnsignedFix.readByte(data, 1);
    }

    /**
     * Sets Network ID for this Calling TNS.
     * @param netId An ID for this Calling TNS Info Element.
     */
    public void netId(char netId) {
        UnsignedFix.writeByte(netId, data, 1);
    }
}
