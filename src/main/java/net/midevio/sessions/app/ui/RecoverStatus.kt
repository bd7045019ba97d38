package net.midevio.sessions.app.ui

/** What the screen shows about the copies. */
data class RecoverStatus(
    val snapshot: String,
    val fetched: String,
    val shown: String?,
    val problem: String? = null,
)
