/*
 * Runs refreshRecordings on Dispatchers.IO, so the reload happens off the caller's thread.
 */
package net.midevio.sessions.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadRecordingsInBackground() {
  withContext(Dispatchers.IO) { refreshRecordings() }
}
