/*
 * Holds a single MediaPlayer reference in a final field set once at construction.
 */
package net.midevio.sessions.app.voice;

import android.media.MediaPlayer;

public final class AndroidAudio$player$1 {
    public final MediaPlayer mediaPlayer;

    public AndroidAudio$player$1(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }
}
