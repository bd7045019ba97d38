/*
 * Holds corner radii: Md is 6, Rounded is 4, and Vintage is derived from Rounded.
 */
package net.midevio.kit.ui;

public abstract class Seq1Tokens$Radius {
    public static final float Rounded;
    public static final float Vintage;
    public static final float Md = 6;

    static {
        // Vintage comes out as 4 + 1 = 5.
        float f = 4;
        Rounded = f;
        Vintage = f + 1;
    }

    public Seq1Tokens$Radius() {
    }
}
