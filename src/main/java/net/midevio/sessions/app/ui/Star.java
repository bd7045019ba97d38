/*
 * Immutable bundle of four floats and an int lap count.
 */
package net.midevio.sessions.app.ui;

public final class Star {
    public final float lane;
    public final float phase;
    public final int lap;
    public final float len;
    public final float strong;

    /**
     * The constructor takes lap last, after len and strong, which differs from the field order.
     */
    public Star(float lane, float phase, float len, float strong, int lap) {
        this.lane = lane;
        this.phase = phase;
        this.lap = lap;
        this.len = len;
        this.strong = strong;
    }
}
