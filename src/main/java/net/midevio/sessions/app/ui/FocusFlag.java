/*
 * Mutable holder around one plain boolean field, false until a caller sets it.
 */
package net.midevio.sessions.app.ui;

public final class FocusFlag {
    public boolean on;
}
