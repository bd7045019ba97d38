package net.midevio.sessions.core

/**
 * A run of consecutive rows with their per-line styles; [prose] marks a prose run.
 */
class RawBlock(val prose: Boolean, val lines: ArrayList<String>, val styles: ArrayList<LineStyle>) {
    /**
     * Builds a non-prose block whose styles list starts empty.
     */
    constructor(lines: ArrayList<String>) : this(false, lines, ArrayList())
}
