/*
 * Fills held with the key's image pointer, which is read on the IO dispatcher, but only once the
 * download state is Done.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.app.recover.RestoreImageDownload

private suspend fun loadHeldPointer(
  dl: MutableState<RestoreImageDownload.State?>,
  app: AppHost,
  key: String,
  held: MutableState<RestoreImage.Pointer?>,
) {
  // Any other state, null included, leaves held unchanged.
  if (dl.value is RestoreImageDownload.State.Done) {
    held.value = withContext(Dispatchers.IO) { RestoreImage.pointer(app, key) }
  }
}
