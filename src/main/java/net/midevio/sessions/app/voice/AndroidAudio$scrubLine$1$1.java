/*
 * Holds a single AudioTrack reference, fixed at construction and never reassigned.
 */
package net.midevio.sessions.app.voice;

import android.media.AudioTrack;

public final class AndroidAudio$scrubLine$1$1 {
    public final AudioTrack track;

    public AndroidAudio$scrubLine$1$1(AudioTrack track) {
        this.track = track;
    }
}
