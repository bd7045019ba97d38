package net.midevio.sessions.app.ui

import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.VoiceActions

/** Uploads the picked files on the IO dispatcher, shows the outcome as a toast and clears the uploading flag. */
internal suspend fun uploadAttachments(vm: SessionsViewModel, uris: List<Uri>, uploading: MutableState<Boolean>) {
    // Any failure becomes the toast text instead of propagating.
    val msg = try {
        withContext(Dispatchers.IO) { uploadFiles(uris.map { UriFile(Platform.current!!.contentResolver, it) }, vm) }
    } catch (t: Throwable) {
        "Upload failed: ${t.message}"
    }
    VoiceActions.showToast(msg)
    // Cleared after either outcome, so the uploading flag never stays set.
    uploading.value = false
}

/**
 * Files dropped onto the window: uploaded as one link (several are zipped) that is copied when
 * ready. A drop while one is uploading is ignored.
 */
suspend fun SessionsViewModel.attachDropped(uris: List<Uri>, attaching: MutableState<Boolean>) {
    if (uris.isEmpty() || attaching.value) return
    attaching.value = true
    uploadAttachments(this, uris, attaching)
}
