/*
 * Renders the principals-screen buttons that create or remove a person's chat space and that run
 * rescue actions over a terminal session. Each button is disabled while a shared busy or idle flag
 * says work is running, and it launches that work in the given coroutine scope. Errors and output
 * are written back into shared MutableState. Destructive paths use an arm-then-confirm pattern
 * kept in state: live for removing a space and armedId for reinstall actions.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.TerminalSession

@Composable
private fun PrincipalsScreenButtons(
    json: JsonObject?,
    scope: CoroutineScope,
    api: SessionsApi,
    person: Person,
    space: MutableState<ChatSpace?>,
    busy: MutableState<Boolean>,
    loadError: MutableState<String?>,
    memberId: MutableState<String?>,
    live: MutableState<Boolean>,
) {
    // A null json means no chat space exists yet, so only the create button appears; otherwise
    // only the remove button does.
    if (json == null) {
        RecoverButton(
            label = "SET UP CHAT SPACE",
            testTag = "people-space-create",
            enabled = !busy.value,
        ) {
            busy.value = true
            memberId.value = null
            scope.launch {
                // A thrown failure becomes a message, and otherwise whatever createSpaceAction
                // returns is stored. The space is reloaded in both cases so the sheet shows the
                // real state.
                loadError.value =
                    runCatching { createSpaceAction(api, person) }
                        .getOrElse { "Create chat space failed: ${it.message}" }
                loadSpace(api, person, space)
                busy.value = false
            }
        }
        return
    }
    // The first tap only arms the removal; the second one performs it.
    RecoverButton(
        label = if (live.value) "TAP AGAIN TO REMOVE IT" else "REMOVE CHAT SPACE",
        testTag = "people-space-remove",
        enabled = !busy.value,
    ) {
        if (!live.value) {
            live.value = true
            return@RecoverButton
        }
        live.value = false
        busy.value = true
        scope.launch {
            loadError.value = removeSpace(api, person, space, memberId)
            busy.value = false
        }
    }
}

@Composable
private fun RescueActionButton(
    action: RescueAction,
    plan: ReinstallPlan?,
    armedId: MutableState<String?>,
    loadedPlan: MutableState<ReinstallPlan?>,
    scope: CoroutineScope,
    session: TerminalSession,
    output: MutableState<String?>,
    loadError: MutableState<String?>,
    idle: MutableState<Boolean>,
) {
    val tag = "rescue-action-" + action.id
    // A reinstall action with no plan first loads its disk plan. With a plan but not armed, it
    // shows ERASE. The armed action shows CONFIRM, and any other action runs at once. Because
    // armedId holds one id, arming one action disarms any other.
    if (action.reinstall && plan == null) {
        RecoverButton(label = "SHOW DISK", testTag = tag, tone = Tone.Plain, enabled = idle.value) {
            scope.launch {
                loadError.value = null
                loadedPlan.value = loadReinstallPlan(session, action)
            }
        }
    } else if (action.reinstall && armedId.value != action.id) {
        // Destructive actions need a second, explicit confirmation.
        RecoverButton(label = "ERASE", testTag = tag, tone = Tone.Danger, enabled = idle.value) {
            armedId.value = action.id
        }
    } else if (armedId.value == action.id) {
        RecoverButton(label = "CONFIRM", testTag = tag, tone = Tone.Danger, enabled = idle.value) {
            armedId.value = null
            scope.launch {
                output.value = runRescueAction(session, action, plan)
            }
        }
    } else {
        RecoverButton(label = "RUN", testTag = tag, tone = Tone.Plain, enabled = idle.value) {
            scope.launch {
                output.value = runRescueAction(session, action, plan)
            }
        }
    }
}
