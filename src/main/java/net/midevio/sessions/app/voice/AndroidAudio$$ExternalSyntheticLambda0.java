/*
 * Adapts a Kotlin no-argument function into a MediaPlayer completion listener, so the stored
 * action runs each time the player reports that playback has finished.
 */
package net.midevio.sessions.app.voice;

import android.media.MediaPlayer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AndroidAudio$$ExternalSyntheticLambda0 implements MediaPlayer.OnCompletionListener {
    public final Function0<Unit> action;

    public AndroidAudio$$ExternalSyntheticLambda0(Function0<Unit> action) {
        this.action = action;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mediaPlayer) {
        this.action.invoke();
    }
}
