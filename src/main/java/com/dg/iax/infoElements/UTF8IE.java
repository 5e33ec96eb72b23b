/*
 * Holds an element whose data is text encoded as UTF-8. One class serves many type codes, so the
 * type is passed in when building, while create supplies it from the frame when parsing.
 */
package com.dg.iax.infoElements;

import java.io.UnsupportedEncodingException;

public class UTF8IE extends InfoElement {

    /**
     * No length check: a zero-length element is valid, and text() returns "" for it.
     */
    UTF8IE(byte[] frame, int index) {
        super(frame, index);
    }

    public UTF8IE(int type, String text) {
        super(type);
        text(text);
    }

    public String text() {
        if (data == null) {
            return "";
        } else {
            try {
                return new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return new String(data);
            }
        }
    }

    public void text(String text) {
        try {
            // An empty string gives a zero-length array rather than null, and it serializes the
            // same way, with length byte 0.
            data = new byte[text.getBytes("UTF-8").length];
            System.arraycopy(text.getBytes("UTF-8"), 0, data, 0, data.length);
        } catch (UnsupportedEncodingException e) {
            data = new byte[text.getBytes().length];
            System.arraycopy(text.getBytes(), 0, data, 0, data.length);
        }
    }
}
