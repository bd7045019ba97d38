/*
 * Provides the principals-screen suspend and resume buttons and the network-restore start button.
 * Each launches its work in the given scope while a shared busy flag keeps it disabled. Failures
 * reported by personActionError or startNetworkRestore land in loadError.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.principalResume
import net.midevio.sessions.core.principalSuspend

@Composable
private fun PrincipalsScreenSessionButtons(
    kind: Int,
    busy: MutableState<Boolean>,
    loadError: MutableState<String?>,
    sessions: MutableState<List<SessionRow>>,
    reload: (Person) -> Unit,
    scope: CoroutineScope,
    host: AppHost,
    person: Person,
    api: SessionsApi,
) {
    // Kind 0 shows SUSPEND and kind 1 shows RESUME; any other value renders nothing.
    when (kind) {
        0 -> {
            RecoverButton("SUSPEND", "people-suspend", enabled = !busy.value) {
                busy.value = true
                scope.launch {
                    // On suspend, the trailing lambda closes the open tab of each affected session
                    // row by its publicId. Resume passes an empty lambda and bumps host.signals
                    // after reloading instead.
                    loadError.value =
                        personActionError("suspend", person.npub, sessions.value, suspend = {
                            api.principalSuspend(person.npub)
                        }, resume = {
                            api.principalResume(person.npub)
                        }) { rows ->
                            rows.forEach { host.tabs.closeTab(it.publicId) }
                        }
                    reload(person)
                    busy.value = false
                }
            }
        }
        1 -> {
            RecoverButton("RESUME", "people-resume", enabled = !busy.value) {
                busy.value = true
                scope.launch {
                    loadError.value =
                        personActionError("resume", person.npub, sessions.value, suspend = {
                            api.principalSuspend(person.npub)
                        }, resume = {
                            api.principalResume(person.npub)
                        }) {}
                    reload(person)
                    host.signals.bump()
                    busy.value = false
                }
            }
        }
    }
}

@Composable
private fun NetworkRestoreStartButton(
    busy: MutableState<Boolean>,
    loadError: MutableState<String?>,
    status: MutableState<String?>,
    log: MutableState<List<String>>,
    started: MutableState<Boolean>,
    done: MutableState<Boolean>,
    scope: CoroutineScope,
    relay: RescueRelay,
) {
    RecoverButton("START", "net-restore-start", enabled = !busy.value) {
        // Progress state is reset before launching, so a rerun starts with an empty log and done
        // false. After startNetworkRestore returns, done becomes true whether or not it reported
        // an error.
        busy.value = true
        started.value = true
        done.value = false
        status.value = null
        log.value = emptyList()
        scope.launch {
            loadError.value = startNetworkRestore(relay)
            done.value = true
            busy.value = false
        }
    }
}
