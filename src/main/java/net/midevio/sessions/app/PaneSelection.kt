package net.midevio.sessions.app

/**
 * The checked panes plus the cursor.
 *
 * [active] needs at least two checked panes.
 */
data class PaneSelection(
    val slots: List<PaneSlot> = emptyList(),
    val cursor: String? = null,
) {
    val active: Boolean get() = slots.size >= 2
    /**
     * Matches by session alone, whatever the slot's `terminal` flag.
     */
    fun has(session: String): Boolean = slots.any { it.session == session }
}
