/*
 * Supplies semantics blocks that set an accessibility content description, either naming a pane by
 * position and session or describing a round-length change for a pool.
 */
package net.midevio.sessions.app.ui

import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import net.midevio.sessions.app.PaneSlot
import net.midevio.sessions.core.QueuePool

class PaneSemanticsAction private constructor(
    private val classId: Int,
    private val number: Int,
    private val target: Any?
) : Function1<SemanticsConfiguration, Unit> {

    constructor(index: Int, slot: PaneSlot) : this(0, index, slot)

    /**
     * The minutes go into number and the pool into target, reversing the argument order.
     */
    constructor(pool: QueuePool, minutes: Int) : this(1, minutes, pool)

    override fun invoke(p1: SemanticsConfiguration) {
        when (classId) {
            0 -> {
                val slot = target as PaneSlot
                // number holds the zero-based index, so index 0 with session main reads Pane 1:
                // main.
                p1.contentDescription = "Pane " + (number + 1) + ": " + slot.session
            }
            else -> {
                val pool = target as QueuePool
                p1.contentDescription = "Set " + pool.pool + " round to " + number + " minutes"
            }
        }
    }
}
