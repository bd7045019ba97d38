/*
 * Holds letter-spacing constants in em, packed as TextUnit longs: Wide 0.025, Widest 0.1, X2 0.2
 * and X25 0.25.
 */
package net.midevio.kit.ui;

import androidx.compose.ui.unit.TextUnitKt;

public abstract class Seq1Tokens$Text$Track {
    public static final long Wide = TextUnitKt.getEm(0.025d);
    public static final long Widest = TextUnitKt.getEm(0.1d);
    public static final long X2 = TextUnitKt.getEm(0.2d);
    public static final long X25 = TextUnitKt.getEm(0.25d);

    public Seq1Tokens$Text$Track() {
    }
}
