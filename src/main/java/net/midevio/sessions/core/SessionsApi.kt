package net.midevio.sessions.core

/**
 * Calls into the sessions plane used by the remote chat path.
 */
interface SessionsApi {
    /** Sends [text] to the session; returns the queue acknowledgement or throws the server's error. */
    @Throws(Throwable::class)
    suspend fun chat(sessionId: String, text: String): ChatQueued

    /** Returns the available model ids. */
    @Throws(Throwable::class)
    suspend fun listModels(): List<String>

    /** Acknowledgement of a chat message: whether it was queued, and an optional state. */
    data class ChatQueued(val queued: Boolean, val state: String?)
}
