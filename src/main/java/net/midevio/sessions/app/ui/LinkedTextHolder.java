/*
 * Wraps one string in an immutable object through a final field.
 */
package net.midevio.sessions.app.ui;

public final class LinkedTextHolder {
    public final String text;

    public LinkedTextHolder(String text) {
        this.text = text;
    }
}
