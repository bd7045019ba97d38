package net.midevio.sessions.core

/**
 * One run of an ANSI-styled line: a piece of text and the style it is drawn with.
 */
data class AnsiRun(
    val text: String,
    val style: AnsiStyle,
)
