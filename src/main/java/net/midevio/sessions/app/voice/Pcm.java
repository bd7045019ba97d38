/*
 * Wraps 16-bit short samples, keeping the caller's array itself rather than a copy.
 */
package net.midevio.sessions.app.voice;

public final class Pcm {
    public final short[] samples;

    public Pcm(short[] samples) {
        this.samples = samples;
    }
}
