package net.midevio.sessions.app.ui

import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.core.deleteVoiceRecording

/**
 * Deletes the uploaded copy of each removed recording that has one.
 */
suspend fun deleteRemovedRecordings(removed: List<LocalRecording>, model: SessionsViewModel) {
    for (gone in removed) {
        // Sequential, so an exception from one delete skips the remaining ones.
        gone.r2Key?.let { model.api.deleteVoiceRecording(it) }
    }
}
