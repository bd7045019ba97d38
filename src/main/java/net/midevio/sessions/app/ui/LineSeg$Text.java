package net.midevio.sessions.app.ui;

import java.util.ArrayList;

/*
A text line with its spans.
 */
public final class LineSeg$Text implements LineSeg {
    public final ArrayList spans;

    /**
     * Keeps the caller's list itself, so later changes to it show here.
     */
    public LineSeg$Text(final ArrayList spans) {
        this.spans = spans;
    }
}
