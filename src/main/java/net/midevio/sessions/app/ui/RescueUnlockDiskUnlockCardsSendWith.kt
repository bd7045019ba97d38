package net.midevio.sessions.app.ui

import net.midevio.sessions.core.TerminalSession

/** Submits [key] to [term] and reports the outcome; the flag is true when sending failed. */
internal suspend fun sendWith(onStatus: (Pair<String, Boolean>) -> Unit, term: TerminalSession, key: String) {
    // Any throwable from submit, cancellation included, is reported as the failure message instead
    // of propagating.
    val result = runCatching { term.submit(key) }
    onStatus(
        if (result.isSuccess) {
            Pair(
                "Key sent, end-to-end encrypted. The server checks it and starts; it leaves the list when it has.",
                false,
            )
        } else {
            Pair("Could not reach the server. Check it is still connected.", true)
        },
    )
}
