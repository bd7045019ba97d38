package net.midevio.sessions.app.ui

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads a chat image into the produced state, unless one is already
 * there or loading isn't allowed.
 */
internal suspend inline fun ProduceStateScope<ImageBitmap?>.loadChatBitmap(allowed: Boolean, url: String) {
    // Skips loading when a bitmap is already present or loading is disallowed, leaving the state
    // unchanged.
    if (value != null || !allowed) return
    // Decode off the composition thread; swap in once the bitmap is ready.
    value = withContext(Dispatchers.IO) { fetchChatBitmap(url) }
}
