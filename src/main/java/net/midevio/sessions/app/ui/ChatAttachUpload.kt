/*
 * Uploads the picked files, then hands the attachment to whatever callback latestUrl holds once
 * the upload finishes, or toasts the failure message; busy is reset after either outcome.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.app.PickedFile
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.SessionsApi

suspend fun uploadComposerFiles(
    api: SessionsApi,
    files: List<PickedFile>,
    latestUrl: MutableState<(Attachment) -> Unit>,
    busy: MutableState<Boolean>,
) {
    runCatching { uploadPickedFiles(files, api) }
        .onSuccess { latestUrl.value(it) }
        .onFailure { VoiceActions.showToast("Upload failed: " + it.message) }
    busy.value = false
}
