package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.recover.RestoreImage

// Looks up the held restore image on the IO dispatcher, then marks the lookup as done.
internal suspend fun restoreStickLoad(
    held: MutableState<RestoreImage.Pointer?>,
    looked: MutableState<Boolean>,
    key: String,
    app: AppHost,
) {
    // app must be a SessionsApp; any other AppHost throws ClassCastException. Only the storage
    // lookup runs on IO.
    held.value = withContext(Dispatchers.IO) { RestoreImage.held((app as SessionsApp).storageDir, app.identityPubkey, key) }
    // Set after held, so once looked is true, held already has the result, which may be null.
    looked.value = true
}
