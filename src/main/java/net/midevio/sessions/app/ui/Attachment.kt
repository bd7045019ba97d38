package net.midevio.sessions.app.ui

/** One file attachment: its URL, name, MIME type and size. */
data class Attachment(val url: String, val name: String, val mime: String, val size: Long)

/** An attachment staged in the composer before the message is sent (uploaded, not yet sent). */
typealias StagedAttachment = Attachment
