package com.dg.iax.frames;

/**
 * Full frame de controle (tipo 4).
 */
public class ControlFrame extends FullFrame {

    /**
     * The caller sets the subclass; the tests use 4 to answer a call.
     */
    public ControlFrame() {
        super(4);
    }
}
