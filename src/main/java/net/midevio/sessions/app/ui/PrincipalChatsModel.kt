package net.midevio.sessions.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.midevio.kit.core.ApiException
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.core.stateFrames

/**
 * The Chats tab's own data: the live chat list from the server stream plus a
 * device-local hide list.
 */
class PrincipalChatsModel(
    private val api: PrincipalApi,
    private val scope: CoroutineScope,
    private val report: suspend (String, Throwable) -> Unit,
) {
    internal val _server = MutableStateFlow<ChatsState?>(null)
    val server: StateFlow<ChatsState?> = _server

    // Device-local hide list of chat names.
    private val _hidden = MutableStateFlow<Set<String>>(emptySet())
    val hidden: StateFlow<Set<String>> = _hidden

    /**
     * Hiding a name twice leaves the set unchanged.
     */
    fun hide(name: String) { _hidden.update { it + name } }

    /** Delays between chat-close retries; the first attempt goes out immediately. */
    private val closeBackoffMs = listOf(2_000L, 5_000L, 15_000L)

    /** Follows the server's chat-list stream, publishing each frame to [server]. */
    fun start() {
        // Each call adds another collector.
        scope.launch {
            // Each frame replaces the previous one; the value stays null until the first frame
            // arrives.
            api.stateFrames().collect { _server.value = it }
        }
    }

    /**
     * Deletes the chat on the server, retrying with [closeBackoffMs]. A 401/403/404
     * ends the attempts without a report; a failure that outlasts all retries is
     * passed to [report].
     */
    fun close(name: String) {
        scope.launch {
            var last: Throwable? = null
            // Four attempts go out, at 0, 2, 5 and 15 seconds after the previous one failed, so up
            // to 22 seconds of waiting in all.
            for (waitMs in listOf(0L) + closeBackoffMs) {
                if (waitMs > 0L) delay(waitMs)
                val r = runCatching {
                    withContext(Dispatchers.IO) { api.request("DELETE", "/api/principal/sessions/$name") }
                }
                // A successful delete ends the coroutine without a report.
                val th = r.exceptionOrNull() ?: return@launch
                last = th
                // These statuses will not change on retry, so they stop silently.
                if (th is ApiException && th.status in setOf(401, 403, 404)) return@launch
            }
            // Reached only after all four attempts failed.
            if (last != null) report("chat close failed after retries", last)
        }
    }
}
