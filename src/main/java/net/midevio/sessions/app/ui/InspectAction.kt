/*
 * Click handler that starts a network inspection using state holders the caller owns. Each call
 * builds a fresh InspectFlow over those holders and hands it to act, together with the scope, the
 * busy flag and the inspection state. The class keeps no values of its own, so the flow works from
 * whatever the states hold when it is tapped.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.HetznerServer
import net.midevio.sessions.core.NetInspection
import net.midevio.sessions.core.NetJob
import net.midevio.sessions.core.NetRestore
import net.midevio.sessions.core.RescueRelay

internal class InspectAction(
    private val inspection: MutableState<NetInspection?>,
    private val pointer: MutableState<RestoreImage.Pointer?>,
    private val input: MutableState<String>,
    private val disk: MutableState<NetRestore.Disk?>,
    private val code: MutableState<String>,
    private val imageDisk: MutableState<NetRestore.Disk?>,
    private val error: MutableState<Pair<String, Boolean>?>,
    private val action: MutableState<String?>,
    private val line: MutableState<List<String>>,
    private val challenge: MutableState<String?>,
    private val hetzner: MutableState<HetznerServer?>,
    private val job: MutableState<NetJob?>,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val host: AppHost,
    private val relay: RescueRelay
) : () -> Unit {
    /**
     * InspectFlow takes its arguments in a different order from this constructor: relay comes
     * third and host seventh. Keep that order when adding or moving parameters.
     */
    override fun invoke() = act(
        scope, busy, inspection,
        InspectFlow(
            inspection,
            pointer,
            relay,
            input,
            disk,
            code,
            host,
            imageDisk,
            error,
            action,
            line,
            challenge,
            hetzner,
            job
        )
    )
}
