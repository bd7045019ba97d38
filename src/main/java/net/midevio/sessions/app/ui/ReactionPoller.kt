package net.midevio.sessions.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.Reactions
import net.midevio.sessions.core.chatReactions

/** Fetches the reaction set once and replaces the map with it. On failure it
 *  retries with a backoff that starts at one second, doubles each attempt and
 *  is capped at 15 seconds.
 */
internal suspend fun pollReactions(
    vm: SessionsViewModel,
    session: String,
    generation: Long?,
    reactions: SnapshotStateMap<net.midevio.sessions.core.ChatReactionKey, MutableList<String>>,
) {
    var delayMs = 1_000L
    while (true) {
        try {
            val all = vm.api.chatReactions(session, generation)
            reactions.clear()
            reactions.putAll(Reactions.grouped(all))
            return
        } catch (e: CancellationException) {
            // Rethrowing cancellation lets the loop end when the calling coroutine is cancelled,
            // instead of treating it as a failed fetch and retrying.
            throw e
        } catch (_: Exception) {
            delay(delayMs)
            // Successive waits are 1s, 2s, 4s, 8s, then 15s for every later attempt.
            delayMs = minOf(delayMs * 2, 15_000L)
        }
    }
}
