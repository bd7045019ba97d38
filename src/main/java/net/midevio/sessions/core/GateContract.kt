package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys; absent keys decode to empty strings or null.
 */
@Serializable
data class GateContract(
    val to: String = "",
    val subject: String = "",
    val body: String = "",
    val attachment_name: String? = null,
    val attachment_url: String? = null,
    val content_hash: String = "",
) {
    /** The message exactly as it goes out: the recipient and subject lines when set, then the body. */
    val exact_message: String get() = buildString {
        if (to.isNotBlank()) append("To: ").append(to).append('\n')
        if (subject.isNotBlank()) append("Subject: ").append(subject).append('\n')
        if (isNotEmpty()) append('\n')
        append(body)
    }
}
