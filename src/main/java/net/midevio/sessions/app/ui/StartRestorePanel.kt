/*
 * Sign-in must finish before reloadRestorePanel runs, and the sign-in call runs on the IO
 * dispatcher. The panel is marked open only after both steps.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.core.NetJob
import net.midevio.sessions.core.RescueRelay

/** Signs in if needed, reloads the panel state and opens the panel. */
internal suspend fun startRestorePanel(
    relay: RescueRelay,
    lineState: MutableState<Pair<String, Boolean>?>,
    challengeState: MutableState<String>,
    hetznerState: MutableState<HetznerCredential?>,
    jobState: MutableState<NetJob?>,
    openState: MutableState<Boolean>,
) {
    if (!relay.signedIn) withContext(Dispatchers.IO) {
        ensureRelaySignedIn(relay)
    }
    reloadRestorePanel(relay, lineState, challengeState, hetznerState, jobState)
    openState.value = true
    // A status line whose flag is true stays visible after opening; any other line is cleared.
    if (lineState.value?.second != true) lineState.value = null
}
