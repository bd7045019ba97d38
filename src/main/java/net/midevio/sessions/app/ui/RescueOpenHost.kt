/*
 * Builds a one-hour grant bound to the host's ephemeral key, the PIN, the host fingerprint and a
 * fresh X25519 public key, then has the host signer sign it. It sends the signed grant to the
 * relay and reports progress through rescueState. Only a Granted answer opens the session and
 * holds it until the grant expires.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonPrimitive
import net.midevio.kit.core.X25519
import net.midevio.kit.core.toHex
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.Ansi
import net.midevio.sessions.core.GrantResult
import net.midevio.sessions.core.RescueE2e
import net.midevio.sessions.core.RescueHost
import net.midevio.sessions.core.RescueRelay

/** Sign the grant in Amber, send it through the rescue relay and enter the tunnel. */
internal suspend fun openHost(
    answer: AppHost,
    box: RescueHost,
    pin: String,
    rescue: RescueRelay,
    rescueState: MutableState<RescueStep>,
    session: MutableState<Pair<RescueHost, RescueE2e.Channel>?>,
) {
    rescueState.value = RescueStep.Busy("Waiting for Amber…")
    // Seconds since the epoch; t + 3600 is both the grant's end and the hold's expiry.
    val t = System.currentTimeMillis() / 1000
    runCatching {
        val signer = hostSigner(answer)
        // The secret stays local; only its public point goes into the grant, and the channel later
        // uses the secret itself.
        val rescueSecret = ByteArray(32).also(RescueE2e.rng::nextBytes)
        val template =
            Ansi.unsignedGrant(
                t,
                t + 3600L,
                signer.pubkey,
                box.eph.lowercase(),
                pin,
                box.host.fp,
                X25519.scalarMult(rescueSecret, X25519.BASE).toHex(),
            )
        val signed = signer.signEvent(template)
        val event = Ansi.checkSignedGrant(signed, template)
        // A missing "id" makes !! throw, which lands in onFailure as a Problem.
        val channel = RescueE2e.appChannel(box.eph.lowercase(), event["id"]!!.jsonPrimitive.content, rescueSecret)

        rescueState.value = RescueStep.Busy(
            "Asking " + (box.host.hostname.ifBlank { box.id }) + " to open… If a security key is plugged into it, touch it now.",
        )
        // Pairing the relay answer with the channel hands both to onSuccess.
        withContext(Dispatchers.IO) { rescue.grant(box.id, signed) } to channel
    }.onSuccess { (r, channel) ->
        when (r) {
            is GrantResult.Granted -> {
                rescueState.value = RescueStep.Idle
                session.value = box to channel
                // hold the session until the grant runs out, an hour after signing
                NoPreview.held = RescueHold.Held(box, channel, t + 3600L)
            }
            is GrantResult.Refused -> {
                rescueState.value = RescueStep.Problem(r.reason)
            }
        }
    }.onFailure {
        // Every exception in the block, including one from signing, ends up here; the fallback
        // text covers a null message.
        rescueState.value = RescueStep.Problem(it.message ?: "The grant could not be sent.")
    }
}
