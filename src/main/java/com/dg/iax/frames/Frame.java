package com.dg.iax.frames;

import com.dg.util.UnsignedFix;

/**
 * Frame IAX2 (RFC 5456): um {@link FullFrame} ou um {@link MiniFrame}.
 */
public abstract class Frame {

    /**
     * N&uacute;mero da chamada de quem envia o frame.
     */
    public int sourceCallNo;

    /**
     * Verdadeiro para frames criados a partir de bytes recebidos.
     */
    boolean received = false;

    /**
     * Cria o frame a partir dos bytes recebidos.
     * 
     * @param data Bytes recebidos
     * @return Frame, ou <code>null</code> para bytes que n&atilde;o s&atilde;o um
     *         full frame ou mini frame v&aacute;lido (meta frames inclusive)
     */
    public static Frame create(byte[] data) {
        // Under 4 bytes there is not even a mini frame header.
        if (data.length < 4) return null;
        int source = UnsignedFix.readShort(data, 0);
        Frame frame;
        // F bit set: full frame. F clear with source 0 is a meta frame, so it is rejected.
        if ((source & 0x8000) != 0) {
            frame = FullFrame.parse(data);
        } else if (source != 0) {
            MiniFrame mini = new MiniFrame();
            mini.timestamp = UnsignedFix.readShort(data, 2);
            // All bytes after the 4-byte header are audio, and there may be none.
            mini.samples = new byte[data.length - 4];
            System.arraycopy(data, 4, mini.samples, 0, mini.samples.length);
            frame = mini;
        } else {
            return null;
        }
        // parse gives null for a short header or a payload that does not fit.
        if (frame != null) {
            // The F bit is stripped, so only the 15-bit call number is kept.
            frame.sourceCallNo = source & 0x7FFF;
            frame.received = true;
        }
        return frame;
    }

    /**
     * @return Tipo do frame, 0 para um MiniFrame
     */
    public abstract int type();

    public boolean received() {
        return received;
    }

    public abstract byte[] serialize();
}
