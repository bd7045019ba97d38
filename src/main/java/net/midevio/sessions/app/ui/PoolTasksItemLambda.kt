package net.midevio.sessions.app.ui

import net.midevio.sessions.core.QueuePool

class PoolTasksItemLambda(
    private val items: List<QueuePool>,
) : kotlin.jvm.functions.Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        // Throws IndexOutOfBoundsException for an index outside items.
        items[p1]
        // No content type for any item.
        return null
    }
}
