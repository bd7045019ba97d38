/*
 * Builds click handlers for several screens, each returned as a lambda that captures the given
 * state holders and scope. Two handlers need a first tap that only arms confirmation before they
 * act. The others set busy or error flags at once and hand the suspend work to a helper, most
 * through scope.launch.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.UsbStickWriter
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.PendingQuestion
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.core.PrincipalAttachment
import net.midevio.sessions.core.PrincipalChat
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.SessionsApi

/** Declining a plan takes two taps: the first only arms the confirmation. */
internal fun declinePlanClick(
    confirming: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: SessionsApi,
    question: PendingQuestion,
    note: String,
    answered: MutableState<Boolean>,
): () -> Unit = {
    if (confirming.value) {
        // The second tap calls decidePlan with false as its last argument; confirming is not reset
        // here.
        decidePlan(scope, busy, error, api, question, note, answered, false)
    } else {
        confirming.value = true
    }
}

/**
 * The restore call is wrapped in a lambda, so networkRestoreAct receives it together with scope,
 * failure and busy and decides when it runs.
 */
internal fun networkRestoreStartClick(
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    error: MutableState<String?>,
    outcome: MutableState<Any?>,
    progress: MutableState<Float>,
    failure: MutableState<String?>,
    scope: CoroutineScope,
    relay: RescueRelay,
): () -> Unit = {
    networkRestoreAct(scope, failure, busy) {
        networkRestoreStart(busy, status, error, outcome, progress, relay)
    }
}

internal fun acceptAgreementClick(
    scope: CoroutineScope,
    accepting: MutableState<Boolean>,
    error: MutableState<String?>,
    host: AppHost,
    agreement: MutableState<Any?>,
    accepted: MutableState<Boolean>,
    onAccepted: () -> Unit,
    details: MutableState<Any?>,
): () -> Unit = {
    accepting.value = true
    error.value = null
    scope.launch {
        // accepting is set and error cleared before the launch, so the UI shows progress at once.
        // The same holders go to acceptAgreement.
        acceptAgreement(host, agreement, accepted, onAccepted, details, error, accepting)
    }
}

/** Sends the trimmed draft with its attachments; nothing happens when both are empty. */
internal fun sendChatMessageClick(
    scope: CoroutineScope,
    draft: MutableState<String>,
    attachments: MutableState<List<PrincipalAttachment>>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
    api: PrincipalApi,
    chat: PrincipalChat,
    onSent: (Any?, Any?) -> Unit,
): () -> Unit = {
    val text = draft.value.trim()
    val pending = attachments.value
    if (text.isNotEmpty() || pending.isNotEmpty()) {
        // Each PrincipalAttachment is copied into an Attachment field by field. For example, a
        // draft of "  hi " gives text "hi", while "   " with no attachments gives nothing to send.
        val message = messageWithAttachments(text, pending.map { Attachment(it.url, it.name, it.mime, it.size) })
        // The draft and attachments are cleared before launching, so a repeat tap finds both empty
        // and does nothing. The originals still travel as text and pending.
        draft.value = ""
        attachments.value = emptyList()
        error.value = null
        sending.value = true
        scope.launch {
            sendChatMessage(api, chat, message, pending, text, onSent, sending, draft, attachments, error)
        }
    }
}

/** Saving a person takes two taps: the first only arms the confirmation. */
internal fun savePersonClick(
    confirming: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    edits: MutableState<Any?>,
    result: MutableState<Any?>,
    scope: CoroutineScope,
    person: Person,
    api: SessionsApi,
): () -> Unit = {
    if (!confirming.value) {
        confirming.value = true
    } else {
        // Clearing confirming means a later save again needs two taps.
        saving.value = true
        confirming.value = false
        scope.launch {
            savePerson(error, edits, result, saving, person, api)
        }
    }
}

/**
 * This handler must only be built while phase is StickPhase.Arming, because the cast throws
 * otherwise. When writer is null, the click does nothing.
 */
internal fun writeStickClick(
    phase: StickPhase,
    writer: UsbStickWriter?,
    previous: DurableJobs.Job?,
    host: AppHost,
    jobs: DurableJobs,
    key: String,
    error: MutableState<String?>,
    image: MutableState<RestoreImage.Pointer?>,
): () -> Unit = {
    val target = (phase as StickPhase.Arming).target
    if (writer != null) {
        error.value = null
        // A finished earlier write is cleared so that only the new one is shown.
        previous?.takeIf { !it.running }?.let { jobs.dismiss(it.id) }
        // image.value is read at tap time, so the write uses whichever image is selected at that
        // moment.
        startStickWrite(host, jobs, writer, target, key, image.value)
    }
}
