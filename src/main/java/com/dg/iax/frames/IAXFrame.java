/*
 * Keeps the frame's info elements in insertion or arrival order. payload(data, index) parses them
 * one after another until the data ends, and payload() concatenates their bytes for
 * FullFrame.serialize to place after the header.
 */
package com.dg.iax.frames;

import com.dg.iax.infoElements.InfoElement;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Full frame IAX (tipo 6), com seus Info Elements.
 */
public class IAXFrame extends FullFrame {

    final ArrayList<InfoElement> elements = new ArrayList<InfoElement>();

    public IAXFrame() {
        super(6);
    }

    /**
     * @return O primeiro Info Element do tipo, ou <code>null</code>
     */
    public InfoElement getIEByType(int type) {
        for (InfoElement element : elements) {
            if (element.type() == type) return element;
        }
        return null;
    }

    @Override
    void payload(byte[] data, int index) {
        // element.length() gives the step to the next element. FrameTest shows that a last element
        // cut short makes Frame.create return null.
        while (index < data.length) {
            InfoElement element = InfoElement.create(data, index);
            elements.add(element);
            index += element.length();
        }
    }

    @Override
    byte[] payload() {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (InfoElement element : elements) {
            byte[] bytes = element.serialize();
            payload.write(bytes, 0, bytes.length);
        }
        return payload.toByteArray();
    }
}
