/*
 * Starts fetchNow only when looked is true and the shared download mutex is not held.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.app.recover.RestoreImageDownload

private suspend fun refreshFetch(
  key: String,
  host: AppHost,
  looked: MutableState<Boolean>,
  held: MutableState<RestoreImage.Pointer?>,
  fetchNote: MutableState<String?>,
  fetchedHere: MutableState<Boolean>,
) {
  if (!looked.value || RestoreImageDownload.mutex.isLocked) return
  // Without a pointer a fetch always starts; with one, it starts only when hasPartial, run on the
  // IO dispatcher, reports true for the app's storage directory.
  if (held.value == null) fetchNow(key, host, fetchNote, fetchedHere)
  else if (withContext(Dispatchers.IO) { RestoreImage.hasPartial((host as SessionsApp).storageDir) })
    fetchNow(key, host, fetchNote, fetchedHere)
}
