/*
 * Models one type-length-value information element: a type byte, a length byte, then that many
 * data bytes. create picks a subclass from the type byte at frame[index]. Each subclass first runs
 * the base parsing constructor, which checks bounds and copies the data, then checks its own
 * minimum data length. For sending, an element is built with the int-type constructor plus a
 * subclass setter that fills data, and serialize turns it back into bytes.
 */
package com.dg.iax.infoElements;

import com.dg.util.UnsignedFix;

public class InfoElement {

    public static final int CALLED_NUMBER = 0x01;
    public static final int CALLING_NUMBER = 0x02;
    public static final int CALLING_ANI = 0x03;
    public static final int CALLING_NAME = 0x04;
    public static final int CALLED_CONTEXT = 0x05;
    public static final int USERNAME = 0x06;
    public static final int CAPABILITY = 0x08;
    public static final int FORMAT = 0x09;
    public static final int LANGUAGE = 0x0a;
    public static final int VERSION = 0x0b;
    public static final int ADSICPE = 0x0c;
    public static final int DNID = 0x0d;
    public static final int AUTH_METHODS = 0x0e;
    public static final int CHALLENGE = 0x0f;
    public static final int MD5_RESULT = 0x10;
    public static final int RSA_RESULT = 0x11;
    public static final int APPARENT_ADDR = 0x12;
    public static final int REFRESH = 0x13;
    public static final int DP_STATUS = 0x14;
    public static final int CALL_NO = 0x15;
    public static final int CAUSE = 0x16;
    public static final int IAX_UNKNOWN = 0x17;
    public static final int MSG_COUNT = 0x18;
    public static final int AUTO_ANSWER = 0x19;
    public static final int MUSIC_ON_HOLD = 0x1a;
    public static final int TRANSFER_ID = 0x1b;
    public static final int RDNIS = 0x1c;
    public static final int DATE_TIME = 0x1f;
    public static final int CALLING_PRES = 0x26; // calling num/name presentation
    public static final int CALLING_TON = 0x27; // calling type-of-number.
    public static final int CALLING_TNS = 0x28; // calling transit network selector
    public static final int SAMPLING_RATE = 0x29;
    public static final int CAUSE_CODE = 0x2a; // q.931 cause code in hangup
    public static final int ENCRYPTION = 0x2b; // encryption methods
    public static final int ENC_KEY = 0x2c;
    public static final int CODEC_PREFS = 0x2d;
    public static final int RR_JITTER = 0x2e;
    public static final int RR_LOSS = 0x2f;
    public static final int RR_PKTS = 0x30;
    public static final int RR_DELAY = 0x31;
    public static final int RR_DROPPED = 0x32;
    public static final int RR_OOO = 0x33;
    public static final int OSP_TOKEN = 0x34;

    /**
     * Type code of the Info Element that is represented by this object.
     */
    protected int type;
    /**
     * value
     */
    protected byte[] data;

    /**
     * Type codes with no case, such as CALLING_TON, CALLING_TNS or APPARENT_ADDR, fall to default
     * and come back as a plain InfoElement with raw data and no typed accessors. A known type
     * whose data is too short throws IllegalArgumentException from its subclass constructor.
     */
    public static InfoElement create(byte[] frame, int index) {
        switch (UnsignedFix.readByte(frame, index)) {
            case CALLED_NUMBER:
            case CALLING_NUMBER:
            case CALLING_ANI:
            case CALLING_NAME:
            case CALLED_CONTEXT:
            case USERNAME:
            case DNID:
            case CHALLENGE:
            case MD5_RESULT:
            case RSA_RESULT:
            case CAUSE:
            case LANGUAGE:
            case MUSIC_ON_HOLD:
                // All the listed text-carrying codes share UTF8IE, which accepts zero-length data.
                return new UTF8IE(frame, index);
            case CAPABILITY:
                return new CapabilityIE(frame, index);
            case FORMAT:
                return new FormatIE(frame, index);
            case VERSION:
                return new VersionIE(frame, index);
            case AUTH_METHODS:
                return new AuthMethodsIE(frame, index);
            case REFRESH:
                return new RefreshIE(frame, index);
            case IAX_UNKNOWN:
                return new IAXUnknownIE(frame, index);
            case CALLING_PRES:
                return new CallingPresIE(frame, index);
            case CAUSE_CODE:
                return new CauseCodeIE(frame, index);
            case RR_JITTER:
                return new RRJitterIE(frame, index);
            case RR_LOSS:
                return new RRLossIE(frame, index);
            case RR_PKTS:
                return new RRPktsIE(frame, index);
            case RR_DELAY:
                return new RRDelayIE(frame, index);
            case RR_DROPPED:
                return new RRDroppedIE(frame, index);
            case RR_OOO:
                return new RROooIE(frame, index);
            default:
                return new InfoElement(frame, index);
        }
    }

    /**
     * Parses an Info Element from a frame: one type byte, one length byte,
     * followed by the data.
     */
    InfoElement(byte[] frame, int index) {
        // Both the type and length bytes must lie inside the frame before either is read; e.g. a
        // 10-byte frame allows index up to 8.
        if (index < 0 || index + 2 > frame.length) {
            throw new IllegalArgumentException("Info Element header exceeds frame");
        }
        type = UnsignedFix.readByte(frame, index);
        int size = UnsignedFix.readByte(frame, index + 1);
        // Compares the declared size with the bytes left after the header; with a frame of length
        // 10 and index 4, at most 4 data bytes fit, so a size of 5 throws.
        if (size > frame.length - index - 2) {
            throw new IllegalArgumentException("Info Element length exceeds frame");
        }
        // A zero length leaves data null, which subclass constructors reject where they need bytes
        // and which serialize and length treat as empty.
        if (size > 0) {
            data = new byte[size];
            System.arraycopy(frame, index + 2, data, 0, size);
        }
    }

    /**
     * Instantiates this Info Element as a new object.
     * @param type The type of the InfoElement.
     */
    public InfoElement(int type) {
        // data stays null here; subclass constructors allocate it before calling their setters.
        this.type = type;

    }

    /**
     * Produces the same layout the parsing constructor reads; e.g. type 0x09 with 4 data bytes
     * gives 6 bytes: 0x09, 0x04, then the data. Null data yields only the 2-byte header with
     * length 0.
     */
    public byte[] serialize() {
        int dataLength = data != null ? data.length : 0;
        byte[] infoElement = new byte[2 + dataLength];
        UnsignedFix.writeByte(type, infoElement, 0);
        UnsignedFix.writeByte(dataLength, infoElement, 1);
        if (dataLength > 0) {
            System.arraycopy(data, 0, infoElement, 2, dataLength);
        }
        return infoElement;
    }

    public final int type() {
        return type;
    }

    /**
     * Counts the 2 header bytes plus the data, which equals the size of the serialize output and
     * the number of frame bytes the element spanned when parsed.
     */
    public final int length() {
        int dataLength = 0;
        if (data != null) {
            dataLength = data.length;
        }
        return 2 + dataLength;
    }
}
