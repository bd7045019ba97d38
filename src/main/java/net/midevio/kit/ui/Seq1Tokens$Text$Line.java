/*
 * Holds the terminal line height, 14.3 sp, packed into a TextUnit long.
 */
package net.midevio.kit.ui;

import androidx.compose.ui.unit.TextUnitKt;

public abstract class Seq1Tokens$Text$Line {
    public static final long Terminal = TextUnitKt.getSp(14.3d);

    public Seq1Tokens$Text$Line() {
    }
}
