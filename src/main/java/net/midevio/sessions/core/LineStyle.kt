package net.midevio.sessions.core

/** Per-line style = the span runs + an optional whole-row background. */
data class LineStyle(val runs: ArrayList<Span>, val rowBg: Int?)
