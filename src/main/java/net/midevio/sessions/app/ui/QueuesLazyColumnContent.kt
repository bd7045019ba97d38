/*
 * Fills a lazy list in a fixed order: a card per pool, a pending header when an overview exists, a
 * labelled task group for each pool that holds tasks, then the tasks that match no pool. Lazy keys
 * must be unique across the whole list, so pool names and task ids must not repeat.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.Instant
import net.midevio.sessions.core.QueuePool
import net.midevio.sessions.core.QueueRules
import net.midevio.sessions.core.QueueTask
import net.midevio.sessions.core.QueuesOverview

internal fun LazyListScope.QueuesLazyColumnContent(
    pools: List<QueuePool>,
    overview: QueuesOverview?,
    allTasks: List<QueueTask>,
    now: Instant?,
    expanded: SnapshotStateMap<String, Boolean>,
    poolName: String?,
    content: (String, Int) -> Unit,
    state: MutableState<String?>,
) {
    items(pools, key = { it.pool }) { pool ->
        QueuesContentCard(
            pool = pool, now = now,
            poolName = poolName, content = content, state = state,
        )
    }

    if (overview != null) {
        item("pending-head") { QueuesPendingHead(allTasks, now) }
    }

    // One group per pool that holds tasks: a header, then the pool's tasks.
    for (pool in pools) {
        // Every task is scanned once per pool, so the work grows with pools times tasks.
        val held = allTasks.filter { it.pool == pool.pool }
        if (held.isNotEmpty()) {
            item("group-${pool.pool}") { QueuesSectionLabel(pool) }
            // This throws if now is null while a pool holds tasks. QueuesContent sets now whenever
            // an overview exists, and tasks only come from an overview.
            poolTasks(pool.pool, held, now!!, expanded)
        }
    }

    // Orphans: tasks whose pool is not in the pool list.
    val orphans = allTasks.filter { t -> pools.none { it.pool == t.pool } }
    if (orphans.isNotEmpty()) {
        item("group-orphans") { QueuesOrphansHeader() }
        val ready = QueueRules.sorted(orphans)
        items(ready, key = { it.id }) { task ->
            PoolTask(task = task, now = now, expanded = expanded)
        }
    }
}
