package net.midevio.sessions.app.ui

import net.midevio.sessions.app.voice.Recordings

/**
 * Reloads the local recordings list.
 */
suspend fun refreshRecordings() {
    // Any failure from Recordings.refresh propagates to the caller uncaught.
    Recordings.refresh()
}
