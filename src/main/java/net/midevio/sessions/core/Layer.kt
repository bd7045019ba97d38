package net.midevio.sessions.core

/**
 * One highlight style. [formatting] layers stay open when a layer opened
 * before them is closed.
 */
class Layer(
    val color: Long?,
    val bg: Long? = null,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val code: Boolean = false,
    val formatting: Boolean = false,
)
