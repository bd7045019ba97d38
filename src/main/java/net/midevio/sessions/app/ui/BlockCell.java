/*
 * Immutable cell pairing a character with a foreground held as a raw long and a background held as
 * a Color.
 */
package net.midevio.sessions.app.ui;

import androidx.compose.ui.graphics.Color;

public final class BlockCell {
    public final char ch;
    public final long fg;
    public final Color bg;

    public BlockCell(final char ch, final long fg, final Color bg) {
        this.ch = ch;
        this.fg = fg;
        this.bg = bg;
    }
}
