package net.midevio.sessions.app.ui

import net.midevio.sessions.app.voice.Recordings

/** refreshRecordings reloads the on-device recordings. Called off Main. */
/**
 * Reloads the local recordings list.
 */
suspend fun refreshRecordings() {
    // Any failure from Recordings.refresh propagates to the caller uncaught.
    Recordings.refresh()
}
