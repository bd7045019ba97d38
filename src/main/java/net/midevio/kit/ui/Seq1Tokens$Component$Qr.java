/*
 * Holds a single constant, the QR padding of 14; no state.
 */
package net.midevio.kit.ui;

public abstract class Seq1Tokens$Component$Qr {
    public static final float Pad = 14;

    public Seq1Tokens$Component$Qr() {
    }
}
