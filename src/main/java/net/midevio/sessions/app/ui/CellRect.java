package net.midevio.sessions.app.ui;

/** A cell rectangle with an alpha; the four-argument form is fully opaque. */
public final class CellRect {
    public final float x0;
    public final float y0;
    public final float x1;
    public final float y1;
    public final float alpha;

    /**
     * Delegates with alpha fixed at 1.0F.
     */
    public CellRect(final float x0, final float y0, final float x1, final float y1) {
        this(x0, y0, x1, y1, 1.0F);
    }

    /**
     * Nothing is checked, so alpha and corner order are stored exactly as given.
     */
    public CellRect(final float x0, final float y0, final float x1, final float y1, final float alpha) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        this.alpha = alpha;
    }
}
