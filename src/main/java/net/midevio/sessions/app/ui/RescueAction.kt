/*
 * Tap handler for rescuing one server, behind a two-tap confirmation. The shared key state records
 * which destructive action is armed. A tap that does not match that key arms this server and
 * stops. A matching tap disarms the key and passes a new RescueFlow to act, with the scope, the
 * lock flag and the rescuing flag.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.HetznerServer
import net.midevio.sessions.core.NetJob
import net.midevio.sessions.core.RescueRelay

internal class ServerRescueAction(
    private val server: HetznerServer,
    private val key: MutableState<String?>,
    private val host: AppHost,
    private val rescuing: MutableState<Boolean>,
    private val relay: RescueRelay,
    private val open: MutableState<Boolean>,
    private val job: MutableState<NetJob?>,
    private val line: MutableState<List<String>>,
    private val challenge: MutableState<String?>,
    private val selectedServer: MutableState<HetznerServer?>,
    private val pending: MutableState<Boolean>,
    private val message: MutableState<Pair<String, Boolean>?>,
    private val status: MutableState<String?>,
    private val scope: CoroutineScope,
    private val lock: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val destructive = "rescue-${server.ip}"
        // The first tap arms the rescue for this server, the second one starts it.
        if (key.value != destructive) {
            key.value = destructive
            return
        }
        // The key is cleared before the flow starts, so a further tap arms again rather than
        // confirming.
        key.value = null
        act(
            scope, lock, rescuing,
            RescueFlow(
                host, server, rescuing, relay, open, job, line, challenge, selectedServer,
                pending, message, status
            )
        )
    }
}
