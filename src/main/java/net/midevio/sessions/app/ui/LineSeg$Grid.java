package net.midevio.sessions.app.ui;

import java.util.ArrayList;

/*
A grid row with its cells.
 */
public final class LineSeg$Grid implements LineSeg {
    public final ArrayList cells;

    /**
     * Keeps the caller's list itself, so later changes to it show here.
     */
    public LineSeg$Grid(final ArrayList cells) {
        this.cells = cells;
    }
}
