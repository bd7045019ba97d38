/*
 * Holds the lamp size constant, 6; instances carry no state.
 */
package net.midevio.kit.ui;

public abstract class Seq1Tokens$Component$Lamp {
    public static final float Size = 6;

    public Seq1Tokens$Component$Lamp() {
    }
}
