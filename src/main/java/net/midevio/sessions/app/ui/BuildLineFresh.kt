package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Sets `fresh` true, then clears it again after 5 000 ms. */
suspend fun flashFresh(fresh: MutableState<Boolean>) {
  fresh.value = true
  // If the coroutine is cancelled during the delay, fresh stays true.
  delay(5_000)
  fresh.value = false
}
