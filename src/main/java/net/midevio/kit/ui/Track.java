/*
 * Re-exposes the four Seq1Tokens$Text$Track spacings under lower-case names, with getters for two
 * of them. Reading these fields first initializes that class, so the copied values are already
 * set.
 */
package net.midevio.kit.ui;

public abstract class Track {
    public static final long wide = Seq1Tokens$Text$Track.Wide;
    public static final long widest = Seq1Tokens$Text$Track.Widest;
    public static final long x2 = Seq1Tokens$Text$Track.X2;
    public static final long x25 = Seq1Tokens$Text$Track.X25;

    public static long getWide_XSAIIZE() {
        return wide;
    }

    public static long getWidest_XSAIIZE() {
        return widest;
    }
}
