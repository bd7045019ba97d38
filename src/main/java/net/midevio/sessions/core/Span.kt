package net.midevio.sessions.core

/** A piece of terminal text and the style it is drawn with. */
data class Span(val text: String, val style: SpanStyleSpec = SpanStyleSpec())
