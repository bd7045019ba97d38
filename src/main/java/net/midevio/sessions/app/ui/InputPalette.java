/*
 * Immutable bundle of five raw long values, set once in the constructor. It holds no Color
 * objects, unlike BlockCell's background.
 */
package net.midevio.sessions.app.ui;

public final class InputPalette {
    public final long text;
    public final long cursor;
    public final long line;
    public final long placeholder;
    public final long mic;

    public InputPalette(final long text, final long cursor, final long line, final long placeholder, final long mic) {
        this.text = text;
        this.cursor = cursor;
        this.line = line;
        this.placeholder = placeholder;
        this.mic = mic;
    }
}
