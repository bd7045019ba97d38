/*
 * Bundles the two TextLayoutResult values, seq1 and sessions, with an x offset for each and an
 * overall width and height.
 */
package net.midevio.kit.ui;

import androidx.compose.ui.text.TextLayoutResult;

public final class WordmarkLayout {
    public final TextLayoutResult seq1;
    public final TextLayoutResult sessions;
    public final float seq1X;
    public final float sessionsX;
    public final float width;
    public final float height;

    /**
     * All six fields are final and are assigned only here, so a layout never changes after
     * construction.
     */
    public WordmarkLayout(TextLayoutResult seq1, TextLayoutResult sessions, float seq1X, float sessionsX, float width,
            float height, Ink seq1Ink, Ink sessionsInk) {
        this.seq1 = seq1;
        this.sessions = sessions;
        this.seq1X = seq1X;
        this.sessionsX = sessionsX;
        this.width = width;
        this.height = height;
    }
}
