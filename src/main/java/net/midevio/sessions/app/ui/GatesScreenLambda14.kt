/*
 * Turns a tap into work on one of eight flows chosen by kind. The secondary constructors fix kind
 * at 7, 5 or 6 and map their named arguments onto the generic state, state1 and extra slots, and
 * invoke casts those slots back. Most branches write the state holders synchronously, then launch
 * a suspend helper in scope that receives the same holders, so the UI changes before the work
 * starts.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import net.midevio.kit.core.DeviceKey
import net.midevio.kit.core.hexToBytes
import net.midevio.kit.core.sha256
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.app.voice.Recordings
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.RescueE2e
import net.midevio.sessions.core.RescueHost
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.SessionsApi

// Click handlers shared by several screens; [kind] selects which one runs.
@Suppress("UNCHECKED_CAST")
class GatesScreenLambda14(
    val scope: CoroutineScope,
    val state: MutableState<Any?>,
    val state1: MutableState<Any?>,
    val extra3: Any?,
    val extra4: Any?,
    val extra5: Any?,
    val kind: Int,
) : Function0<Unit> {
    /**
     * Kind 7: restoreBusy and restoreSteps become state and state1, and relay, restoreStatus and
     * restoreOutcome fill extra3 to extra5, as the else branch expects.
     */
    constructor(
        restoreBusy: MutableState<Any?>,
        restoreSteps: MutableState<Any?>,
        restoreStatus: MutableState<Any?>,
        restoreOutcome: MutableState<Any?>,
        scope: CoroutineScope,
        relay: RescueRelay,
    ) : this(scope, restoreBusy, restoreSteps, relay, restoreStatus, restoreOutcome, 7)

    /**
     * Kind 5: pauseBusy and viewAsRecordingsRev are the states, and model, viewAsCompleted and
     * confirmOpen fill extra3 to extra5.
     */
    constructor(
        scope: CoroutineScope,
        pauseBusy: MutableState<Any?>,
        viewAsRecordingsRev: MutableState<Any?>,
        viewAsCompleted: SnapshotStateMap<*, *>,
        confirmOpen: MutableState<Any?>,
        model: SessionsViewModel,
    ) : this(scope, pauseBusy, viewAsRecordingsRev, model, viewAsCompleted, confirmOpen, 5)

    /**
     * Kind 6: rescueStep and rescuePreview are the states, and host, app and relay fill extra3 to
     * extra5.
     */
    constructor(
        host: RescueHost,
        scope: CoroutineScope,
        rescueStep: MutableState<Any?>,
        rescuePreview: MutableState<Any?>,
        app: AppHost,
        relay: RescueRelay,
    ) : this(scope, rescueStep, rescuePreview, host, app, relay, 6)

    override fun invoke() {
        // Each cast must match what the constructor stored for that kind, or the tap throws. Any
        // kind outside 0 to 6 takes the restore branch.
        when (kind) {
            0 -> {
                val model = extra3 as SessionsViewModel
                val gate = extra4 as Gate
                val onAction = extra5 as (Gate) -> Unit
                // These are set before launching, so the busy state shows at once.
                state.value = true
                state1.value = null
                scope.launch { talkItThrough(model, gate, onAction, state1, state) }
            }
            1 -> {
                val model = extra3 as SessionsViewModel
                val keySyncIxpEnrolled = extra4 as MutableState<Any?>
                val keySyncDraftUri = extra5 as MutableState<Any?>
                // This is a two-tap confirm. At step 0 a tap only moves to step 1, and at any
                // other step it moves to 2 and starts the sync. state must hold a Number, or the
                // cast throws.
                if ((state.value as Number).toInt() == 0) {
                    state.value = 1
                } else {
                    state.value = 2
                    state1.value = false
                    scope.launch {
                        accountManagerSync(model, state1, keySyncIxpEnrolled, state, scope, keySyncDraftUri)
                    }
                }
            }
            2 -> {
                val app = extra3 as AppHost
                val selfKey = extra4 as DeviceKey?
                val shareState = extra5 as MutableState<Any?>
                state.value = true
                state1.value = ""
                scope.launch { shareNewKey(app, selfKey, state1, shareState, state) }
            }
            3 -> {
                val api = extra3 as SessionsApi
                val person = extra4 as Person
                val sheetNote = extra5 as MutableState<Any?>
                state.value = false
                // The sheet closes even when nothing runs. A null state1 means no action, and a
                // value that is not a JsonObject throws.
                if ((state1.value as JsonObject?) != null) {
                    scope.launch { personSheetAction(state1, api, person, sheetNote) }
                }
            }
            4 -> {
                val note = extra3 as MutableState<Any?>
                val app = extra4 as AppHost
                val person = extra5 as Person
                state.value = true
                state1.value = Seq1.Display.copy(alpha = 0.5f)
                note.value = "Opening their view\u2026"
                scope.launch { openPersonView(app, person, note, state1, state) }
            }
            5 -> {
                val viewAsCompleted = extra4 as SnapshotStateMap<*, *>
                val confirmOpen = extra5 as MutableState<Any?>
                val model = extra3 as SessionsViewModel
                viewAsRecordingsPause(state, state1, viewAsCompleted)
                confirmOpen.value = false
                // Deletes every local recording's audio and metadata files.
                val list = synchronized(Recordings) {
                    var items: List<LocalRecording> = Recordings.items.value
                    if (items.isEmpty()) {
                        Recordings.refresh()
                        items = Recordings.items.value
                    }
                    for (recording in items) {
                        Recordings.audioFile(recording).delete()
                        Recordings.metaFile(recording.id).delete()
                    }
                    Recordings.refresh()
                    items
                }
                scope.launch { recordingsScreenSync(list, model) }
            }
            6 -> {
                val host = extra3 as RescueHost
                val app = extra4 as AppHost
                val relay = extra5 as RescueRelay
                // Six-digit code taken from the SHA-256 of the host's ephemeral key.
                val eph = host.eph.trim().lowercase(Locale.ROOT)
                require(eph.length == 64 && eph.all { it in '0'..'9' || it in 'a'..'f' }) {
                    "eph is not 32 bytes of hex"
                }
                val digest = sha256(hexToBytes(eph))
                // This is the unsigned big-endian value of the first four digest bytes, and Long
                // with the 0xff masks stops sign extension. Bytes 00 00 30 39 give 12345, shown as
                // 012345, and ff ff ff ff give 4294967295, shown as 967295.
                val number = ((digest[0].toLong() and 0xff) shl 24) or
                    ((digest[1].toLong() and 0xff) shl 16) or
                    ((digest[2].toLong() and 0xff) shl 8) or
                    (digest[3].toLong() and 0xff)
                val code = String.format("%06d", number % 1000000)
                if (state.value !is RescueStep.Busy) {
                    // A hold for the same host id is reused: its host and channel go to state1 and
                    // nothing new is launched.
                    val held = RescueHold.current()?.takeIf { (it.host as RescueHost).id == host.id }
                    if (held != null) {
                        state1.value = Pair(held.host as RescueHost, held.channel as RescueE2e.Channel)
                        return
                    }
                    val fp = host.host.fp
                    // Only printable ASCII without quotes or backslashes is accepted.
                    if (fp.isNotEmpty() && fp.all { it in ' '..'~' && it != '"' && it != '\\' }) {
                        scope.launch { openRescueHost(state, app, host, code, relay, state1) }
                        return
                    }
                    // When fp is empty or rejected, nothing launches and the step shows this
                    // problem instead.
                    state.value = RescueStep.Problem("That server reported no usable fingerprint, so it cannot be granted.")
                }
            }
            else -> {
                val relay = extra3 as RescueRelay
                val restoreStatus = extra4 as MutableState<Any?>
                val restoreOutcome = extra5 as MutableState<Any?>
                state.value = true
                scope.launch { restoreProgress(relay, state1, restoreStatus, restoreOutcome, state) }
            }
        }
    }
}
