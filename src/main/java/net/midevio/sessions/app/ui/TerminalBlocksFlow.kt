package net.midevio.sessions.app.ui

import kotlinx.coroutines.flow.FlowCollector
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp

// Emit the cached screen first, if one was saved for this session and instance.
internal suspend fun FlowCollector<String>.emitSavedScreen(
    instance: String?, app: AppHost, session: String,
) {
    // Without an instance there is no cache file to read, so nothing is emitted.
    if (instance == null) return
    val cache = (app as SessionsApp).cache
    // A missing or unreadable file gives null and skips the emit.
    val saved = runCatching { cache.termFile(session, instance).readText() }.getOrNull() ?: return
    emit(saved)
}
