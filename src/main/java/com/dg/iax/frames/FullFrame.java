/*
 * Reads and writes the 12-byte full-frame header. parse chooses the Java class by the type byte,
 * fills the header fields and hands the bytes after offset 12 to payload(data, index), which
 * subclasses override. serialize writes the header and appends payload(). An
 * IllegalArgumentException from payload parsing makes parse return null.
 */
package com.dg.iax.frames;

import com.dg.util.UnsignedFix;

/**
 * Full frame: cabe&ccedil;alho de 12 bytes seguido da carga do tipo do frame.
 */
public class FullFrame extends Frame {

    public int destinationCallNo;
    public int inSeqno;
    public int outSeqno;
    public int subclass;
    public long timestamp;
    public boolean retransmitted;
    private final int type;

    public FullFrame(int type) {
        this.type = type;
    }

    static FullFrame parse(byte[] data) {
        if (data.length < 12) return null;
        FullFrame frame;
        // Types 6, 4 and 2 get their own classes. Any other type keeps its number in a plain
        // FullFrame, whose payload(data, index) ignores the trailing bytes.
        switch (UnsignedFix.readByte(data, 10)) {
            case 6: frame = new IAXFrame(); break;
            case 4: frame = new ControlFrame(); break;
            case 2: frame = new VoiceFrame(); break;
            default: frame = new FullFrame(UnsignedFix.readByte(data, 10));
        }
        int destination = UnsignedFix.readShort(data, 2);
        // Bit 15 of the destination word is the retransmission flag, and the low 15 bits are the
        // call number.
        frame.retransmitted = (destination & 0x8000) != 0;
        frame.destinationCallNo = destination & 0x7FFF;
        frame.timestamp = UnsignedFix.readInt(data, 4);
        frame.outSeqno = UnsignedFix.readByte(data, 8);
        frame.inSeqno = UnsignedFix.readByte(data, 9);
        int subclass = UnsignedFix.readByte(data, 11);
        // Com o bit C, a subclasse e a potencia de 2 do valor
        frame.subclass = (subclass & 0x80) != 0 ? 1 << (subclass & 0x7F) : subclass;
        try {
            frame.payload(data, 12);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return frame;
    }

    public int type() {
        return type;
    }

    /**
     * @return N&uacute;mero desta ponta da chamada: o destino de um frame recebido
     */
    public int localCallNo() {
        return destinationCallNo;
    }

    /**
     * L&ecirc; a carga que segue o cabe&ccedil;alho.
     */
    void payload(byte[] data, int index) { }

    byte[] payload() {
        return new byte[0];
    }

    public byte[] serialize() {
        byte[] payload = payload();
        byte[] data = new byte[12 + payload.length];
        // Bit 15 set marks the frame as full for Frame.create, so sourceCallNo must fit in 15
        // bits.
        UnsignedFix.writeShort(0x8000 | sourceCallNo, data, 0);
        UnsignedFix.writeShort((retransmitted ? 0x8000 : 0) | destinationCallNo, data, 2);
        UnsignedFix.writeInt(timestamp, data, 4);
        UnsignedFix.writeByte(outSeqno, data, 8);
        UnsignedFix.writeByte(inSeqno, data, 9);
        UnsignedFix.writeByte(type, data, 10);
        // This reverses parse: values from 0x80 up are written as 0x80 plus their trailing-zero
        // count, so 256 becomes 0x88. Only powers of two survive the round trip; 384 would come
        // back as 128.
        UnsignedFix.writeByte(subclass < 0x80 ? subclass
                : 0x80 | Integer.numberOfTrailingZeros(subclass), data, 11);
        System.arraycopy(payload, 0, data, 12, payload.length);
        return data;
    }
}
