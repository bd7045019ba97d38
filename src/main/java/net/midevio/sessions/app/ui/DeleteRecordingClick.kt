package net.midevio.sessions.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.app.voice.Recordings
import net.midevio.sessions.core.deleteVoiceRecording

/**
 * The row's delete click: closes the armed confirmation, deletes the
 * uploaded copy (if any) in the background and removes the local
 * recording right away.
 */
class DeleteRecordingClick(
    private val deleteArmed: Boolean,
    private val onDeleteDisarm: () -> Unit,
    private val scope: CoroutineScope,
    private val recording: LocalRecording,
    private val model: SessionsViewModel,
) : () -> Unit {
    override fun invoke() {
        if (deleteArmed) onDeleteDisarm()
        // The remote delete runs in the background, so the local entry is removed at once and
        // stays removed whether or not the remote call succeeds.
        scope.launch {
            recording.r2Key?.let { model.api.deleteVoiceRecording(it) }
        }
        Recordings.delete(recording.id)
    }
}
