package net.midevio.sessions.core

/** One resolved unfurl card's data. */
data class LinkMeta(
    val url: String,      // the original URL
    val host: String,     // bare host for the card's byline
    val title: String,
    val description: String?,
    val image: String?,   // resolved image URL
)
