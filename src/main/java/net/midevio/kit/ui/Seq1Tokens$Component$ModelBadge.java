/*
 * Holds the model badge's padding, 4 horizontal and 1 vertical, and a border width of 1, as shared
 * constants.
 */
package net.midevio.kit.ui;

public final class Seq1Tokens$Component$ModelBadge {

    public static final Seq1Tokens$Component$ModelBadge INSTANCE = new Seq1Tokens$Component$ModelBadge();
    public static final float PadX = 4;
    public static final float PadY = 1;
    public static final float Border = 1;

    private Seq1Tokens$Component$ModelBadge() {
    }
}
