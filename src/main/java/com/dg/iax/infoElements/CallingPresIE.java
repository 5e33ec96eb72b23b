package com.dg.iax.infoElements;

import com.dg.util.UnsignedFix;

public class CallingPresIE extends InfoElement {

    /**
     * Each prohibited value is its allowed counterpart with 0x20 set, e.g. 0x01 becomes 0x21.
     */
    public static final int ALLOWED_USER_NUMBER_NOT_SCREENED = 0x00;
    public static final int ALLOWED_USER_NUMBER_PASSED_SCREEN = 0x01;
    public static final int ALLOWED_USER_NUMBER_FAILED_SCREEN = 0x02;
    public static final int ALLOWED_NETWORK_NUMBER = 0x03;
    public static final int PROHIBITED_USER_NUMBER_NOT_SCREENED = 0x20;
    public static final int PROHIBITED_USER_NUMBER_PASSED_SCREEN = 0x21;
    public static final int PROHIBITED_USER_NUMBER_FAILED_SCREEN = 0x22;
    public static final int PROHIBITED_NETWORK_NUMBER = 0x23;
    public static final int NUMBER_NOT_AVAILABLE = 0x43;

    /**
     * Parsed data must hold at least one byte; any further bytes are kept and written back by
     * serialize().
     */
    CallingPresIE(byte[] frame, int index) {
        super(frame, index);
        if (data == null || data.length < 1) {
            throw new IllegalArgumentException("Info Element data too short");
        }
    }

    /**
     * Constructs new Calling Presentation Info Element.
     * 
     * @param presentation
     *            The calling number/name presentation value.
     */
    public CallingPresIE(int presentation) {
        super(CALLING_PRES);
        data = new byte[1];
        presentation(presentation);
    }

    /**
     * Returns the presentation of this Calling Presentation Info Element.
     * @return An 8-bit number used as a presentation for Calling num/name
     *         presentation.
     */
    public int presentation() {
        // Reads only the first data byte, so trailing bytes of a parsed element are ignored here.
        return UnsignedFix.readByte(data, 0);
    }

    /**
     * Sets the presentation of this Calling Presentation Info Element.
     * @param presentation
     *            An 8-bit number to be used as a presentation for Calling
     *            num/name presentation.
     */
    public void presentation(int presentation) {
        UnsignedFix.writeByte(presentation, data, 0);
    }
}
