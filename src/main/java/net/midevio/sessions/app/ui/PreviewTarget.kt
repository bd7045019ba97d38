package net.midevio.sessions.app.ui

/** A link to preview: its display label and URL. */
internal data class PreviewTarget(val label: String, @JvmField val url: String)
