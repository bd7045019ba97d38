/*
 * Runs one rescue round. It shows a waiting status and refreshes the panel, then builds a restore
 * request from the server's ip, the current challenge, the current time and server.liveBox. It has
 * the host signer sign that request and sends it to the relay on the IO dispatcher. The returned
 * host, port, user and password go into the shared states, inspection is cleared, and the panel is
 * refreshed again with the next step.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.Ansi
import net.midevio.sessions.core.HetznerServer
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.restoreRescueRequest

internal suspend fun rescueFlow(
    app: AppHost,
    server: HetznerServer,
    line: MutableState<Any?>,
    relay: RescueRelay,
    challenge: MutableState<Any?>,
    hetzner: MutableState<Any?>,
    job: MutableState<Any?>,
    host: MutableState<Any?>,
    port: MutableState<Any?>,
    user: MutableState<Any?>,
    password: MutableState<Any?>,
    inspection: MutableState<Any?>,
) {
    line.value = "Waiting for Amber…" to false
    reloadPanel(relay, line, challenge, hetzner, job)
    val signer = hostSigner(app)
    // createdAt is whole Unix seconds, so 5500 ms becomes 5. challenge.value must hold a String by
    // now, or the cast throws.
    val event = Ansi.restoreRescueRequest(
        pubkey = signer.pubkey,
        server = server.ip,
        challenge = challenge.value as String,
        createdAt = System.currentTimeMillis() / 1000L,
        override = server.liveBox,
    )
    val signed = signer.signEvent(event)
    // the signer must return the same event it was asked to sign
    Ansi.checkSigned(signed, event)
    val request = withContext(Dispatchers.IO) {
        relay.grantLogin(signed)
    }
    host.value = request.host
    port.value = request.port.toString()
    user.value = request.user
    password.value = request.password
    inspection.value = null
    line.value = "${request.next} The rescue password is filled in (not shown)." to false
    reloadPanel(relay, line, challenge, hetzner, job)
}
