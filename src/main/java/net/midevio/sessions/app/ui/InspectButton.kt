/*
 * Composable INSPECT button, tagged net-restore-inspect, that runs an InspectAction. The button is
 * enabled only when nothing is busy, the input has non-whitespace text and the code is non-empty.
 * For example, input "   " keeps it disabled even when a code is entered. The action holds the
 * state objects rather than their values, so a tap uses the current input and code.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.HetznerServer
import net.midevio.sessions.core.NetInspection
import net.midevio.sessions.core.NetJob
import net.midevio.sessions.core.NetRestore
import net.midevio.sessions.core.RescueRelay

@Composable
internal fun InspectButton(
    busy: MutableState<Boolean>,
    input: MutableState<String>,
    code: MutableState<String>,
    inspection: MutableState<NetInspection?>,
    pointer: MutableState<RestoreImage.Pointer?>,
    disk: MutableState<NetRestore.Disk?>,
    imageDisk: MutableState<NetRestore.Disk?>,
    error: MutableState<Pair<String, Boolean>?>,
    action: MutableState<String?>,
    line: MutableState<List<String>>,
    challenge: MutableState<String?>,
    hetzner: MutableState<HetznerServer?>,
    job: MutableState<NetJob?>,
    scope: CoroutineScope,
    host: AppHost,
    relay: RescueRelay
) = RecoverButton(
    "INSPECT", "net-restore-inspect",
    enabled = !busy.value && input.value.isNotBlank() && code.value.length > 0,
    onClick = remember(
        scope,
        relay,
        host,
        "https://media.vendor.example/dr/restore-image/",
        "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM="
    ) {
        // The two string keys passed to remember are constants. Only a change of scope, relay or
        // host builds a new action; otherwise the state holders from the first build are kept.
        InspectAction(
            inspection, pointer, input, disk, code,
            imageDisk, error, action, line, challenge, hetzner, job, busy, scope,
            host, relay
        )
    }
)
