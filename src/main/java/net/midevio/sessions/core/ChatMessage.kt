package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * Transcript message item shown in a chat bubble.
 *
 * `direction` is the server direction value; `isStatusPing` marks short
 * inbound messages that are only a status word or a "Ran ..." echo.
 */
@Serializable
data class ChatMessage(
    val id: String,
    val direction: String,
    val text: String,
    val created_at: Long,
) {
    val fromKyle: Boolean get() = direction == "from_alex"

    /**
     * Only the status word is matched after trimming, so " idle " counts but " Ran x" does not.
     * Text of 120 or more characters never counts.
     */
    val isStatusPing: Boolean
        get() = !fromKyle &&
            (
                text.length < 120 &&
                    (
                        STATUS_WORDS.contains(text.trim()) ||
                            text.startsWith("Ran ")
                    )
            )

    companion object {
        @JvmField
        val STATUS_WORDS = setOf("idle", "received", "working")
    }
}
