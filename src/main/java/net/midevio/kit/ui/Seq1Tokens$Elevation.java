/*
 * Holds the button elevation constant of 3; instances hold no state.
 */
package net.midevio.kit.ui;

public abstract class Seq1Tokens$Elevation {
    public static final float Button = 3;

    public Seq1Tokens$Elevation() {
    }
}
