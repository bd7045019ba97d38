package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.recover.DiskUnlock
import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.core.DiskUnlockRequest
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.TerminalSession

/** Hands the ready request to Amber and shows the wait on the card. */
fun signingCardAmber(
    phase: SignPhase,
    scope: CoroutineScope,
    state: MutableState<SignPhase?>,
    app: SessionsApp,
    api: SessionsApi,
): () -> Unit = {
    val r = (phase as SignPhase.Ready).r
    state.value = SignPhase.Working(r, "Waiting for Amber…")
    scope.launch { signWithAmber(app, r, api, state) }
}

/** Runs the relay grant through the restore panel's busy/status handling. */
fun networkRestoreGrant(
    relay: RescueRelay,
    scope: CoroutineScope,
    progress: MutableState<String>,
    busy: State<Boolean>,
    status: MutableState<String>,
): () -> Unit = {
    networkRestoreAct(scope, busy as MutableState<Boolean>, status) { relay.grant(progress) }
}

/** Checks the typed words against the paper at their asked positions; names the first one that is off. */
fun paperWordCheck(
    words: List<String>,
    positions: List<Int>,
    typed: SnapshotStateList<String>,
    onDone: () -> Unit,
    error: MutableState<String?>,
): () -> Unit = {
    val wrong = positions.zip(typed.toList()).firstOrNull { (position, word) ->
        word.trim().lowercase() != words[position - 1]
    }?.first
    if (wrong == null) {
        // Positions are 1-based, so position 3 is checked against words[2]. Typed text is trimmed
        // and lowercased but words are compared as stored. zip stops at the shorter list, so
        // positions without a typed entry are not checked.
        onDone()
    } else {
        // wrong is the 1-based position, matching the numbering on the paper.
        error.value = "Word $wrong does not match. Look at your paper again, or go back to your words."
    }
}

/** Marks the recording row as working and starts its job. */
fun recordingRowAction(
    scope: CoroutineScope,
    state: MutableState<String>,
    recording: LocalRecording,
    status: String,
    model: SessionsViewModel,
): () -> Unit = {
    state.value = "working"
    scope.launch { runRecordingRow(recording, status, model, state) }
}

/** Opens the server's sealed disk key with the paper recovery key typed into [input]. */
fun diskUnlockAction(
    feedback: (Pair<String, Boolean>) -> Unit,
    input: MutableState<String>,
    scope: CoroutineScope,
    request: State<DiskUnlockRequest?>,
    session: TerminalSession,
): () -> Unit = action@{
    val value = input.value
    // The key may sit anywhere in pasted text. Case is ignored and the match uppercased, so
    // "age-secret-key-1ab" becomes "AGE-SECRET-KEY-1AB".
    val key = Regex("AGE-SECRET-KEY-1[A-Z0-9]+", RegexOption.IGNORE_CASE).find(value)?.value?.uppercase()
    // Cleared before any check, so the typed key leaves the field even when the attempt fails.
    input.value = ""
    if (key == null) {
        feedback(Pair("That is not the recovery key. The first line of the paper sheet starts AGE-SECRET-KEY-1", true))
        return@action
    }
    // Checked only after the key parses, so a bad paste is reported first.
    val unlockRequest = request.value
    if (unlockRequest == null) {
        feedback(Pair("The server has not sent its sealed key yet. Wait a moment, then try again.", true))
        return@action
    }
    val sealed = unlockRequest.sealed
    if (sealed == null) {
        feedback(Pair("This server has no sealed key. Type the disk key from the paper sheet in the terminal.", true))
        return@action
    }
    // The Boolean in each feedback pair is true for errors and false for progress. A Failure
    // without a message shows empty error text.
    val opened = try {
        DiskUnlock.open(key, sealed)
    } catch (failure: DiskUnlock.Failure) {
        feedback(Pair(failure.message ?: "", true))
        return@action
    }
    // Only the opened result goes to the session, never the key itself. Dispatch suspends, so it
    // runs in scope.
    scope.launch { diskUnlockCardsSendWith(feedback, session, opened) }
}

/** Hands [line] to [session] and reports the outcome through [feedback]. */
suspend fun diskUnlockCardsSendWith(
    feedback: (Pair<String, Boolean>) -> Unit,
    session: TerminalSession,
    line: String,
) {
    // Opened only reports progress; Failed shows the outcome's own message as an error.
    when (val outcome = DiskUnlock.dispatch(session, line)) {
        is DiskUnlock.Outcome.Opened -> feedback(Pair("Opening…", false))
        is DiskUnlock.Outcome.Failed -> feedback(Pair(outcome.message, true))
    }
}

/** Switches the cosign screen to signing and starts the signature. */
fun restoreCosignSign(
    phase: CosignPhase,
    scope: CoroutineScope,
    state: MutableState<CosignPhase>,
    host: AppHost,
    api: SessionsApi,
): () -> Unit = {
    val ready = phase as CosignPhase.Ready
    state.value = CosignPhase.Signing
    scope.launch { signCosign(host, ready, api, state) }
}
