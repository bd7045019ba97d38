/*
 * Holds one text span's styling: optional color and background, null when unset, plus four on-off
 * flags.
 */
package net.midevio.sessions.core

data class SpanStyleSpec(
    val color: Long? = null,
    val background: Long? = null,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val code: Boolean = false,
    val underline: Boolean = false,
)
