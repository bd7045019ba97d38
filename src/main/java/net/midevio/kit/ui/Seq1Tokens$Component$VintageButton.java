/*
 * Holds the vintage button's padding, its bevel at rest (4) and pressed (2), and a press offset of
 * 1.
 */
package net.midevio.kit.ui;

public abstract class Seq1Tokens$Component$VintageButton {
    public static final float PadX = 20;
    public static final float PadY = 14;
    public static final float Bevel = 4;
    public static final float BevelPressed = 2;
    public static final float PressOffset = 1;

    public Seq1Tokens$Component$VintageButton() {
    }
}
