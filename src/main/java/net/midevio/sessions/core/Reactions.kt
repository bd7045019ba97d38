package net.midevio.sessions.core

/** Reaction helpers: the turn-control picker set, the turn marker, grouping. */
object Reactions {
    /** The emoji offered by the reaction picker. */
    val PICKER = listOf("\ud83d\udc4d", "\ud83d\udccc", "\ud83d\udc4e")

    /** A turn marker: the turn emoji, " on: ", then the content. */
    val TURN = Regex("^(\ud83d\udc4d|\ud83d\udc4e) on: (.*)$")

    /** Reactions grouped for display: message_id -> emoji list. */
    fun grouped(list: List<ChatReaction>): Map<ChatReactionKey, MutableList<String>> =
        list.groupBy({ it.message_id }, { it.emoji }).mapValues { e -> e.value.distinct().toMutableList() }
}

/** Reactions are keyed by the id of the message they sit on. */
typealias ChatReactionKey = String
