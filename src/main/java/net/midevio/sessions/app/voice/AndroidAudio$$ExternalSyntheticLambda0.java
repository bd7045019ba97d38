package net.midevio.sessions.app.voice;

import android.media.MediaPlayer;

import net.midevio.sessions.app.ui.PlatformUiKt$$ExternalSyntheticLambda4;

public final class AndroidAudio$$ExternalSyntheticLambda0 implements MediaPlayer.OnCompletionListener {
    public final PlatformUiKt$$ExternalSyntheticLambda4 action;

    public AndroidAudio$$ExternalSyntheticLambda0(PlatformUiKt$$ExternalSyntheticLambda4 action) {
        this.action = action;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mediaPlayer) {
        // Runs the stored action on every completion and ignores which MediaPlayer finished, so
        // one listener can serve several players.
        this.action.invoke();
    }
}
