package net.midevio.sessions.core

import kotlinx.serialization.Serializable

// A hosted file reference: where it lives, its display name, MIME type and size.
@Serializable
data class PrincipalAttachment(
    val url: String,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Int,
)
