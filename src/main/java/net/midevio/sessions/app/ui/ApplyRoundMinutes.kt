/*
 * Sends a new round length for one pool to the API and, on success, stores the returned overview
 * in data. Either way it posts a hint that flash clears later, then clears saving.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.kit.core.ApiException
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.QueuePool
import net.midevio.sessions.core.QueuesOverview
import net.midevio.sessions.core.setRoundMinutes

/** Apply a chosen round length. */
private suspend fun applyRoundMinutes(
    vm: SessionsViewModel,
    pool: QueuePool,
    minutes: Int,
    data: MutableState<QueuesOverview?>,
    scope: CoroutineScope,
    hint: MutableState<String?>,
    saving: MutableState<String?>,
) {
    runCatching { vm.api.setRoundMinutes(pool.pool, minutes) }
        .onSuccess {
            data.value = it
            val msg = "${pool.pool} round → ${minutes}m"
            hint.value = msg
            // flash runs in scope, so this function returns without waiting out the 2.5 seconds.
            scope.launch { flash(msg, hint) }
        }
        .onFailure { e ->
            val msg = if (e is ApiException) "Not changed: ${e.message?.substringAfter("→ ")?.take(80)}" else "Not changed — offline"
            hint.value = msg
            scope.launch { flash(msg, hint) }
        }
    // Runs after both outcomes because runCatching catches failures above.
    saving.value = null
}
