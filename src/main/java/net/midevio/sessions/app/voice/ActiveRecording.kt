/*
 * Describes one live recording: its purpose, optional target and start time.
 */
package net.midevio.sessions.app.voice

data class ActiveRecording(
    val purpose: Purpose,
    val target: String?,
    val startedAt: Long,
)
