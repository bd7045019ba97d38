package net.midevio.kit.core

/** An inline run of markdown content with its styling and optional [link]. */
data class MdRun(val text: String, val bold: Boolean = false, val italic: Boolean = false,
                 val code: Boolean = false, val link: String? = null)
