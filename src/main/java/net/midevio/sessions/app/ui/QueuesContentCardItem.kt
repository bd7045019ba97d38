/*
 * Renders the lazy-list card for the pool at a given index, handing the shared time, saving key,
 * round callback and editing state to QueuesContentCard.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import java.time.Instant
import net.midevio.sessions.core.QueuePool

class QueuesContentCardItem(
    private val items: List<QueuePool>,
    private val now: Instant,
    private val saving: String?,
    private val onSetRound: (String, Int) -> Unit,
    private val editing: MutableState<String?>,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        // p2 must be a valid index into items.
        val pool = items[p2]
        QueuesContentCard(now, saving, onSetRound, editing, pool)
    }
}
