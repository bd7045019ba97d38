/*
 * Holds the screen's UI state and hands it to QueuesBoxContent, together with the overview's pools
 * and tasks, or empty lists when there is no overview.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.time.Instant
import net.midevio.sessions.core.QueuesOverview

@Composable
fun QueuesContent(
    overview: QueuesOverview?,
    pendingDrafts: String?,
    pendingConsents: String?,
    destructiveGate: String?,
    enabled: Boolean,
    onAction: () -> Unit,
    onOpen: (String, Int) -> Unit,
) {
    // Expand/collapse is per-pool UI state, kept for this session only.
    val expanded = remember { mutableStateMapOf<String, Boolean>() }
    val selected = remember { mutableStateOf<String?>(null) }
    // One timestamp is taken per overview value, so every card measures against the same moment
    // until a new overview arrives. It stays null while overview is null.
    val now = remember(overview) { overview?.let { Instant.now() } }
    QueuesBoxContent(
        enabled = enabled, overview = overview,
        pools = overview?.pools.orEmpty(), tasks = overview?.tasks.orEmpty(),
        now = now, expanded = expanded, poolName = pendingDrafts,
        content = onOpen, state = selected,
    )
}
