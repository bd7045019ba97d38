/*
 * Holds the serializable metadata for one saved voice recording. The audio location is not stored;
 * it is looked up through Recordings each time file is read.
 */
package net.midevio.sessions.app.voice

import kotlinx.serialization.Serializable

@Serializable
data class LocalRecording(
    val id: String,
    val mimeType: String,
    val durationMs: Long,
    val createdAt: Long,
    val label: String? = null,
    val dictationString: String? = null,
    val r2Key: String? = null,
    val pinned: Boolean = false,
) {
    /** The recording's audio file. */
    val file: java.io.File get() = Recordings.audioFile(this)
}
