/*
 * Builds sp text sizes when the class loads, each a packed TextUnit long, and keeps four of them
 * in fields: Xs at 12, then S11 at 11, S10 at 10 and S9 at 9.
 */
package net.midevio.kit.ui;

import androidx.compose.ui.unit.TextUnitKt;

public final class Seq1Tokens$Text$Size {

    public static final int $r8$clinit;
    public static final long Xs;
    public static final long S11;
    public static final long S10;
    public static final long S9;

    static {
        $r8$clinit = 0;
        Xs = TextUnitKt.getSp(12);
        TextUnitKt.getSp(13);
        S11 = TextUnitKt.getSp(11);
        S10 = TextUnitKt.getSp(10);
        S9 = TextUnitKt.getSp(9);
        TextUnitKt.getSp(8);
        TextUnitKt.getSp(17);
    }
}
