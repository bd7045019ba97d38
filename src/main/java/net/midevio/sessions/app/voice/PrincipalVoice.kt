package net.midevio.sessions.app.voice

import java.io.File
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.CancellationException

import net.midevio.kit.core.ApiException
import net.midevio.kit.ui.Haptic
import net.midevio.kit.ui.Kit
import net.midevio.sessions.core.Ansi
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.app.voice.PrincipalVoice.Outcome.*

/**
 * The principal-voice send coordinator. A trigger arms an [Armed] in [start] and opens the mic;
 * the recording is then delivered by [send], which reports its settled fact on [outcomes].
 * [phases] holds the in-flight phase per target.
 */
object PrincipalVoice {
    /** What a trigger armed when the mic opened: the API, the target session and the arm time. */
    class Armed(val api: PrincipalApi, val session: String?, val armedAt: Long)

    /** The pending arm, set by [start] and cleared by [Recorder.abort]. */
    val armed = AtomicReference<Armed?>(null)

    /** In-flight phase per target key (`"+"` = no session yet). */
    enum class Phase { RECORDING, SENDING }
    val phases = MutableStateFlow<Map<String, Phase>>(emptyMap())

    /** A null [phase] removes the target's entry. */
    fun set(session: String?, phase: Phase?) {
        // A null session maps to the "+" key, so all new-session sends share one phase entry.
        phases.update { if (phase == null) it - (session ?: "+")
                        else it + ((session ?: "+") to phase) }
    }

    /** A send's settled fact. */
    sealed interface Outcome {
    /** Delivered to the existing [session]. */
    data class Delivered(val session: String) : Outcome
    /** Delivered without a target: the new [session] was started. */
    data class Started(val session: String) : Outcome
    /** The server heard nothing (422 `nothing_heard`); the local recording is deleted.
     *  [target] null = a new session. */
    data class NothingHeard(val target: String?) : Outcome
    /** The send failed; [saved] tells whether the recording is kept locally.
     *  [target] null = a new session. */
    data class Failed(val target: String?, val error: Exception, val saved: Boolean) : Outcome
    }

    /**
     * With no subscriber, an emitted outcome is dropped; with slow subscribers, emit suspends once
     * 8 outcomes are buffered.
     */
    val outcomes = MutableSharedFlow<Outcome>(extraBufferCapacity = 8)

    /**
     * Opens the mic for a trigger: arms the send and marks [target] as RECORDING.
     * [target] null = a new session. No-op while a recording is active.
     */
    @JvmStatic
    fun start(api: PrincipalApi, target: String?) {
        // While a recording is active, a second trigger neither replaces the arm nor changes any
        // phase.
        if (Recorder.active.value != null) return
        armed.set(Armed(api, target, System.currentTimeMillis()))
        set(target, Phase.RECORDING)
        (Kit.current ?: throw IllegalStateException("Kit.install() not called")).haptic(Haptic.MEDIUM)
        Recorder.start(Purpose.RECORD)
    }

    /** Sends the recorded [file] to [target] and emits the settled [Outcome]; on failure [save]
     *  reports whether the recording is kept. */
    suspend fun send(api: PrincipalApi, target: String?, file: File, recording: LocalRecording?,
                     save: () -> Boolean) {
        set(target, Phase.SENDING)
        // The finally clears the phase on every exit, cancellation included, so a target never
        // stays SENDING.
        try {
            val bytes = file.readBytes()
            val settled = Ansi.dictate(api, target, bytes, 5_000L, 240_000L)
            (Kit.current ?: throw IllegalStateException("Kit.install() not called")).haptic(Haptic.SUCCESS)
            // A new-session send takes its id from the server; with neither that id nor a target,
            // no outcome is emitted.
            val session = settled.session ?: target
            if (session != null) outcomes.emit(
                if (target == null) Started(session) else Delivered(session))
        } catch (e: ApiException) {
            // Only a 422 whose message contains nothing_heard counts as silence; a null message is
            // an ordinary failure.
            val noise = e.status == 422 && (e.message ?: "").contains("nothing_heard")
            if (noise) {
                if (recording != null) Recordings.delete(recording.id)
                outcomes.emit(NothingHeard(target))
            } else {
                (Kit.current ?: throw IllegalStateException("Kit.install() not called")).haptic(Haptic.ERROR)
                // save runs only on failure, after the error haptic, so a successful send never
                // stores the recording.
                outcomes.emit(Failed(target, e, save()))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            (Kit.current ?: throw IllegalStateException("Kit.install() not called")).haptic(Haptic.ERROR)
            outcomes.emit(Failed(target, e, save()))
        } finally {
            set(target, null)
        }
    }

    /** Sends a saved recording again, as a new session. */
    suspend fun startChatFrom(api: PrincipalApi, r: LocalRecording) =
        send(api, null, Recordings.audioFile(r), r) { true }
}
