package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.Gate

// The gate detail's steps as its click classes (GateDetailSendAction, GateDetailConfirmAction,
// GatesScreenLambda14) call them: the same guards and calls as GateDetail and TalkItThrough.

/**
 * The gate detail's SEND, or its DISMISS when [dismiss] is set: a dismiss waits only for a send in
 * flight, a normal send needs [canSend]. The answer goes out through [sendGateAnswer] in [scope].
 */
@Suppress("UNCHECKED_CAST")
internal fun gateDetailSend(
    canSend: Boolean,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    picked: MutableState<*>,
    model: SessionsViewModel,
    gate: Gate,
    message: String,
    onDone: () -> Unit,
    error: MutableState<*>,
    dismiss: Boolean,
) {
    if (if (dismiss) sending.value else !canSend) return
    sending.value = true
    (error as MutableState<String?>).value = null
    scope.launch { sendGateAnswer(dismiss, model, gate, message, onDone, picked as MutableState<String?>, error, sending) }
}

/** "Talk it through" for the gate: [talkThroughGate] with the detail's untyped error and opening states. */
@Suppress("UNCHECKED_CAST")
internal suspend fun talkItThrough(
    model: SessionsViewModel,
    gate: Gate,
    onOpenSession: (String?) -> Unit,
    error: MutableState<Any?>,
    opening: MutableState<Any?>,
) = talkThroughGate(model, gate, onOpenSession, error as MutableState<String?>, opening as MutableState<Boolean>)
