/*
 * Holds the hairline stroke width constant of 1; nothing else is stored.
 */
package net.midevio.kit.ui;

public abstract class Seq1Tokens$Stroke {
    public static final float Hairline = 1;

    public Seq1Tokens$Stroke() {
    }
}
