package net.midevio.sessions.core

// One set of terminal attributes. fg/bg are colours; null means the default colour.
data class AnsiStyle(
    val fg: Int? = null,
    val bg: Int? = null,
    val bold: Boolean = false,
    val dim: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val inverse: Boolean = false,
)
