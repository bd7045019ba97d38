package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.kit.core.ApiException
import net.midevio.kit.ui.Haptic
import net.midevio.kit.ui.Kit
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.answerGate
import net.midevio.sessions.core.dismissGate

// Send the answer (or dismiss the gate). A "failed" result or an error
// keeps the gate open and the answer in place so SEND can be retried.
internal suspend fun sendGateAnswer(
    dismiss: Boolean,
    vm: SessionsViewModel,
    g: Gate,
    answerText: String,
    onDone: () -> Unit,
    picked: MutableState<String?>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    try {
        val res =
            if (dismiss) {
                // dismiss = decline: no picked option; a typed note goes along.
                vm.api.dismissGate(g.id, answerText.ifEmpty { null })
            } else {
                // Empty free text goes as null, not as an empty string. The picked option's id and
                // the contract's content hash go along with the answer.
                vm.api.answerGate(
                    g.id,
                    picked.value,
                    answerText.ifEmpty { null },
                    null,
                    GateRules.optionId(g, picked.value),
                    g.contract?.content_hash,
                )
            }
        // The server reports the send as failed: keep the gate open and
        // show its note.
        if (res.status == "failed") {
            // The gate stays in the store and onDone is not called. Resetting sending lets SEND be
            // tapped again with the same answer.
            Kit.haptic(Haptic.ERROR)
            error.value = res.note ?: "Not sent. The gate is still open."
            sending.value = false
            vm.refreshGates()
            return
        }
        Kit.haptic(Haptic.SUCCESS)
        // Drop the gate locally first so it vanishes at once, before the refresh below returns.
        GatesStore.remove(g.id)
        VoiceActions.showToast(GateRules.answeredToast(g.label, dismiss, res))
        onDone()
        vm.refreshGates()
    } catch (e: ApiException) {
        Kit.haptic(Haptic.ERROR)
        error.value =
            when (e.status) {
                404 -> "This gate is no longer open."
                // Matched by message text, and "changed" is checked first. Any other 409 is read
                // as answered elsewhere.
                409 ->
                    if (e.message?.contains("changed") == true) {
                        "The email or file changed since you opened it. Check the new version and answer again."
                    } else if (e.message?.contains("Nothing is waiting") == true) {
                        "Nothing is waiting at this gate any more."
                    } else {
                        "Already answered on another device."
                    }
                // Show the server's "error" field when the body carries one.
                422 ->
                    "Could not send: " +
                        (e.message?.substringAfter("\"error\":\"")?.substringBefore('"') ?: "check your answer") +
                        "."
                502 -> "Villiers could not show what would be sent. Try again in a minute."
                else -> "Could not send (${e.status}). Try again."
            }

        // 404 = no longer open; 409 = changed, no longer waiting or
        // already answered. Refresh so the list shows the current state.
        if (e.status in arrayOf(404, 409)) vm.refreshGates()
        // Every error path clears sending. Only success leaves it set, and onDone has run by then.
        sending.value = false
        return
    } catch (e: Exception) {
        // Any other failure gets no haptic and no refresh, and the store keeps the gate.
        error.value =
            "Could not reach the server after several tries. " +
                "Your answer is kept: tap SEND to try again."
        sending.value = false
    }
}
