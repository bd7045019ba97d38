/*
 * Asks the server to open a session for a gate, refreshes the gate list and hands the new session
 * to the caller; failures set the caller's error text, and the opening flag clears once the call
 * ends.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.kit.core.ApiException
import net.midevio.kit.ui.Haptic
import net.midevio.kit.ui.Kit
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.openGateSession

// "Talk it through": ask the server to open a session for the gate and
// hand the new session to the caller.
internal suspend fun talkThroughGate(
    vm: SessionsViewModel,
    g: Gate,
    onOpenSession: (String?) -> Unit,
    error: MutableState<String?>,
    opening: MutableState<Boolean>,
) {
    try {
        val r = vm.api.openGateSession(g.id)
        Kit.haptic(Haptic.SUCCESS)
        vm.refreshGates()
        onOpenSession(r.session)
    } catch (e: ApiException) {
        Kit.haptic(Haptic.ERROR)
        error.value =
            when (e.status) {
                404 -> "This gate is no longer open."
                else -> "Could not open a session (${e.status}). Try again."
            }
        // Only a 404 triggers a refresh, because the gate has closed and the listed gate is stale.
        if (e.status == 404) vm.refreshGates()
    } catch (e: Exception) {
        // Other exceptions get a generic message with no haptic.
        error.value = "Could not reach the server. Try again."
    }
    opening.value = false
}
