package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Hides the offline banner while live; otherwise shows it after 1.5 seconds.
internal suspend fun showOfflineAfterDelay(
  live: MutableState<Any?>,
  showOffline: MutableState<Any?>
): Unit {
  // live is read once, before the wait, so going live during the delay does not stop the banner.
  if (live.value as Boolean) {
    showOffline.value = false
  } else {
    delay(timeMillis = 1500L)
    showOffline.value = true
  }
}
