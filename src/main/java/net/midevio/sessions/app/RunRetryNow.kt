package net.midevio.sessions.app

/**
 * Always returns normally, so callers cannot tell whether the probe succeeded.
 */
internal suspend fun SessionsViewModel.runRetryNow() {
    // A bare probe of the server (listSessions); the result and any failure are ignored.
    runCatching { api.listSessions() }
}
