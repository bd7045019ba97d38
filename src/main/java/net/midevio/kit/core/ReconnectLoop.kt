/*
 * Keeps a WebSocket connection going while its frame flow is collected. Each loop pass runs one
 * socket session through runSocket and forwards its frames into the flow. It then reports how the
 * session ended and waits a delay chosen by the backoff policy before connecting again. The open
 * socket and a connected flag are shared state, set on open and cleared after every session.
 */
package net.midevio.kit.core

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.isActive
import okhttp3.OkHttpClient
import okhttp3.WebSocket

class ReconnectingSocket(
    private val client: OkHttpClient,
    private val url: suspend () -> String,
    private val backoff: BackoffPolicy,
) {
    private val current = AtomicReference<WebSocket?>(null)
    private val connected = MutableStateFlow(false)

    // Reconnects with backoff while collected; every closure is reported with its code.
    fun frames(
        onOpen: (WebSocket) -> Unit,
        onAlive: () -> Unit,
        onClose: (Int) -> Unit,
    ): Flow<String> = channelFlow {
        var attempt = 0
        while (isActive) {
            var exit = -2 // abnormal unless the socket reports a close code
            try {
                exit = runSocket(
                    client, url(),
                    { socket ->
                        current.set(socket)
                        connected.value = true
                        // Resetting on open means the backoff delay grows only across consecutive
                        // attempts that never opened.
                        attempt = 0
                        onOpen(socket)
                    },
                    {
                        onAlive()
                        trySend(it)
                    },
                )
            } catch (e: CancellationException) {
                // Rethrowing ends the loop: finally still clears the socket and flag, but onClose
                // and the delay are skipped.
                throw e // let finally tear down
            } catch (_: Exception) {
                // connection failure: treat as abnormal closure
            } finally {
                current.set(null)
                connected.value = false
            }
            // exit stays -2 when runSocket threw before returning a close code.
            onClose(exit)
            delay(backoff.delayFor(exit, attempt++))
        }
    }
}
