/*
 * Serializable record of one outbox entry. Fields with defaults may be missing when decoded, so
 * kind becomes "launch" and attempts becomes zero.
 */
package net.midevio.sessions.app.voice

import kotlinx.serialization.Serializable

@Serializable
data class OutboxItem(
    val rid: String,
    val target: String,
    val keyB64: String,
    val createdAt: Long,
    val durationSecs: Long,
    val publicUrl: String? = null,
    val lastError: String? = null,
    val attempts: Int = 0,
    val kind: String = "launch",
    val recordingId: String? = null,
)
