package net.midevio.sessions.app.ui

import kotlinx.coroutines.delay
import net.midevio.sessions.app.voice.VoiceActions

// Clears the voice toast after 4 seconds.
internal suspend fun clearVoiceToastAfterDelay(): Unit {
  // If the coroutine is cancelled during the wait, the toast is never cleared.
  delay(timeMillis = 4000L)
  VoiceActions.showToast(null)
}
