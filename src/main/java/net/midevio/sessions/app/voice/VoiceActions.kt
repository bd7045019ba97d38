package net.midevio.sessions.app.voice

import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.midevio.kit.android.MicGate
import net.midevio.kit.core.VoiceCrypto
import net.midevio.kit.ui.ClientReporter
import net.midevio.kit.ui.Haptic
import net.midevio.kit.ui.Kit
import net.midevio.sessions.app.ChatOutbox
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.ui.ViewAs
import net.midevio.sessions.app.ui.clearVoiceToastAfterDelay
import net.midevio.sessions.core.NothingHeardException
import net.midevio.sessions.core.ServerConfig
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.spawn
import net.midevio.sessions.core.transcribe

/** Outcomes of finished voice recordings: dictation, composer drafts, launches and the
 *  toast message. */
object VoiceActions {
    /** The launch FAB's phase. */
    val fabPhase = MutableStateFlow(FabPhase.IDLE)
    /** In-flight voice dictation into a session: the session id plus the dictation's
     *  phase. Null when no dictation is running. */
    val dictation = MutableStateFlow<Pair<String, DictatePhase>?>(null)
    /** The sessions whose chat composer has a transcription in flight. A set because
     *  several transcriptions can run at once. */
    val transcribing = MutableStateFlow<Set<String>>(emptySet())
    /** One-shot: a completed chat-composer dictation's transcript (session id to text),
     *  to fill the composer draft rather than auto-send. */
    val drafts = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 4)
    /** One-shot: the id of a newly launched session. */
    val launched = MutableSharedFlow<String>(0, 4)
    private val _toast = MutableStateFlow<String?>(null)
    /** The current toast message, null when none. */
    val toast: StateFlow<String?> = _toast

    private fun api(): SessionsApi {
        val plat = Platform.require()
        // A new client is built on every call, with the auth from ViewAs.auth at that moment.
        return SessionsApi(ServerConfig.baseUrl, plat.http, ViewAs.auth(plat))
    }

    /** Reports the outcome of a launch: a null session shows the FAB's error state,
     *  otherwise the session is emitted on [launched]. */
    fun onLaunchResult(session: String?) {
        Platform.require().appScope.launch {
            // A failed launch shows ERROR for 3 s; a success shows DONE for 2 s.
            if (session == null) {
                fabPhase.value = FabPhase.ERROR
                delay(3000)
                fabPhase.value = FabPhase.IDLE
                return@launch
            }
            launched.emit(session)
            fabPhase.value = FabPhase.DONE
            delay(2000)
            fabPhase.value = FabPhase.IDLE
        }
    }

    /** Seals the audio and queues it in the outbox as a launch item. If the FAB is still
     *  working after 40 s, it is reset and the user is told the send continues. */
    suspend fun queueLaunch(durationMs: Long, startedAt: Long, file: File, recordingId: String?) {
        // The whole file is read into memory. The key goes into the outbox item and the sealed
        // bytes go in as its payload.
        val sealed = VoiceCrypto.seal(file.readBytes())
        // A UUID without dashes gives a 32-character hex id.
        val id = UUID.randomUUID().toString().replace("-", "")
        val item = OutboxItem(
            id, "launch", sealed.keyB64, startedAt, durationMs / 1000, null, null, 0, "launch", recordingId,
        )
        Outbox.add(item, sealed.payload)
        watchWorking()
    }

    private fun watchWorking() {
        Platform.require().appScope.launch {
            delay(40_000L)
            // The timer only resets a phase that is still WORKING; a DONE, ERROR or IDLE phase set
            // in the meantime is left alone.
            if (fabPhase.value == FabPhase.WORKING) {
                fabPhase.value = FabPhase.IDLE
                showToast("Still sending the launch in the background. The recording is safe in Recordings.")
            }
        }
    }

    /** Show a toast message; null clears it. */
    fun showToast(text: String?) {
        _toast.value = text
    }

    /** Clears the toast after its time on screen (the root restarts this for each new text). */
    suspend fun expireToast() = clearVoiceToastAfterDelay()

    /** The composer's mic: stops the draft recording of [session], or starts one. */
    fun toggleDraft(session: String) {
        val active = Recorder.active.value
        if (active?.purpose == Purpose.DRAFT && active.target == session) Recorder.stop()
        else Recorder.start(Purpose.DRAFT, session)
    }

    /** The launch button starts nothing while a dictation runs. */
    fun onDictationChanged(value: Pair<String, DictatePhase>?) {
        LaunchController.disabled.value = value != null
    }

    /** Transcribe a voice snippet and enqueue the text as a normal outbox message on
     *  the target session ([ChatOutbox]).
     *
     *  Failures are reported here rather than rethrown; on every path `dictation`
     *  returns to null.
     *
     *  @param target    the session id whose outbox receives the transcript.
     *  @param file      the recorded audio.
     *  @param mime      the audio's MIME type.
     *  @param durationMs recording length in ms.
     *  @param startedAt  recording start time (epoch ms). */
    suspend fun dictate(
        target: String, file: File, mime: String, durationMs: Long, startedAt: Long,
    ) {
        // Under 2 s counts as an accidental tap: no haptic, no toast.
        if (durationMs < 2000L) { dictation.value = null; return } // accidental tap, nothing sent
        // Under 500 bytes, the recording is treated as having captured no audio.
        if (file.length() < 500L) {
            Kit.require().haptic(Haptic.ERROR)
            showToast("No audio captured, check the microphone")
            dictation.value = null
            return
        }
        dictation.value = target to DictatePhase.BUSY
        try {
            val text = markTranscribing(target) {
                api().transcribe(file.readBytes(), mime, 180_000L)
            }
            ChatOutbox.enqueue(target, text, null)
            Kit.require().haptic(Haptic.SUCCESS)
            Platform.require().notify("Voice delivered", "Dictation queued for $target")
            dictation.value = null
        } catch (_: NothingHeardException) {
            Kit.require().haptic(Haptic.ERROR)
            showToast("Nothing heard, try again")
            dictation.value = null
        } catch (e: Exception) {
            // A cancelled dictation clears its state and stops; a transcription that timed out
            // is a failure like any other.
            if (e is CancellationException && e !is TimeoutCancellationException) {
                dictation.value = null
                throw e
            }
            // Show the error state briefly, then clear it so the button never sticks.
            Kit.require().haptic(Haptic.ERROR)
            // runCatching keeps a failing save from replacing the original error; its result only
            // changes the toast wording.
            val saved = runCatching { Recordings.save(durationMs, startedAt, file, mime) }.isSuccess
            showToast("send failed: ${e.message}" + if (saved) " (saved to Recordings)" else "")
            ClientReporter.error("dictation send", e)
            // ERROR stays visible for 2.5 s, then dictation returns to null.
            dictation.value = target to DictatePhase.ERROR
            delay(2500)
            dictation.value = null
        }
    }

    /** Transcribe a mic-in-composer snippet and emit the text as a one-shot [drafts]
     *  for the chat's message field. Not sent; the user reviews it and sends it. */
    suspend fun draft(
        target: String, file: File, mime: String, durationMs: Long, startedAt: Long,
    ) {
        // Unlike dictate, there is no haptic and no dictation state to reset here.
        if (durationMs < 2000L) return // accidental press, nothing to transcribe
        if (file.length() < 500L) {
            showToast("No audio captured, check the microphone")
            return
        }
        try {
            val text = markTranscribing(target) {
                api().transcribe(file.readBytes(), mime, 180_000L)
            }
            drafts.emit(target to text)
        } catch (_: NothingHeardException) {
            showToast("Nothing heard, try again")
        } catch (e: Exception) {
            val saved = runCatching { Recordings.save(durationMs, startedAt, file, mime) }.isSuccess
            showToast("transcription failed: ${e.message}" + if (saved) " (saved to Recordings)" else "")
            ClientReporter.error("chat transcription", e)
        }
    }

    /** Run [block] (one transcription) with [target] held in [transcribing]. The flag
     *  is cleared even when the block throws. */
    suspend fun <T> markTranscribing(target: String, block: suspend () -> T): T {
        // Entries are keyed by session id, so adding and removing a target keeps other sessions'
        // entries intact.
        transcribing.value = transcribing.value + target
        try {
            return block()
        } finally {
            transcribing.value = transcribing.value - target
        }
    }

    /** Handle a finished recording based on its purpose. */
    suspend fun onRecorded(
        recording: ActiveRecording, file: File, mime: String, durationMs: Long,
    ) {
        // A principal-voice press armed around this RECORD recording claims it; the slot
        // is taken atomically so only one recording can use it.
        val armed = PrincipalVoice.armed.get()
            ?.takeIf {
                // Only a RECORD recording can claim the armed slot, and only if it started no more
                // than 5 s before arming (armedAt 10000 accepts startedAt 5000 or later). The
                // compareAndSet below lets exactly one caller win; a loser gets null and falls
                // through to normal handling.
                recording.purpose == Purpose.RECORD &&
                    recording.startedAt >= it.armedAt - 5000
            }
            ?.let { a ->
                if (PrincipalVoice.armed.compareAndSet(a, null)) a else null
            }
        if (armed != null) {
            val startedAt = recording.startedAt
            if (durationMs >= 2000L && file.length() >= 500L) {
                // The recording is stored up front only when there is no target session. With a
                // session, the lambda passed to send saves it on demand instead.
                val recordingRef = if (armed.session == null) {
                    // Without a target session, keep a local copy in Recordings.
                    runCatching { Recordings.save(durationMs, startedAt, file, mime) }.getOrNull()
                } else null
                PrincipalVoice.send(armed.api, armed.session, file, recordingRef,
                    SaveRecording(recordingRef, file, mime, durationMs, startedAt))
            } else {
                // A too-short or empty recording is never sent; the claim still ends with a
                // NothingHeard outcome for the armed session.
                PrincipalVoice.set(armed.session, null)
                PrincipalVoice.outcomes.emit(PrincipalVoice.Outcome.NothingHeard(armed.session))
            }
            return
        }
        when (recording.purpose) {
            Purpose.DICTATE -> {
                // A recording without a target is dropped with no feedback.
                val t = recording.target ?: return
                dictate(t, file, mime, durationMs, recording.startedAt)
            }
            Purpose.DRAFT -> {
                val t = recording.target ?: return
                draft(t, file, mime, durationMs, recording.startedAt)
            }
            Purpose.LAUNCH -> if (durationMs < 2000L) {
                fabPhase.value = FabPhase.IDLE
            } else if (file.length() < 500L) {
                Kit.require().haptic(Haptic.ERROR)
                showToast("No audio captured, check the microphone")
                fabPhase.value = FabPhase.IDLE
            } else {
                // Save to Recordings, then queue the launch; the FAB shows a working state
                // while the outbox sends it.
                fabPhase.value = FabPhase.WORKING
                // The save runs as an argument, before anything is queued, and its id links the
                // launch item to the stored recording.
                try {
                    queueLaunch(
                        durationMs, recording.startedAt, file,
                        Recordings.save(durationMs, recording.startedAt, file, mime).id,
                    )
                } catch (e: Exception) {
                    fabPhase.value = FabPhase.IDLE
                    throw e
                }
            }

            Purpose.RECORD -> {
                Recordings.save(durationMs, recording.startedAt, file, mime)
                fabPhase.value = FabPhase.DONE
                // DONE is held for 1.2 s before the FAB returns to idle.
                delay(1200)
                fabPhase.value = FabPhase.IDLE
            }
        }
    }

    /** Starts the recording for [purpose] that waited for the microphone permission (its
     *  target kept in [MicGate.pending]); without one waiting, a recording with no target. */
    fun startRecording(purpose: Purpose) {
        val pending = MicGate.pending.takeIf { MicGate.pendingKey == purpose }
        MicGate.pending = null
        MicGate.pendingKey = null
        if (pending != null) pending() else Recorder.start(purpose)
    }

    /** Spawn a new session and report it through [launched], showing progress on the
     *  FAB. */
    fun launchDefault() {
        Platform.require().appScope.launch {
            Kit.require().haptic(Haptic.MEDIUM)
            fabPhase.value = FabPhase.WORKING
            try {
                val api = api()
                // The progress callback is empty; only the final response is used.
                val resp = api.spawn("sonnet", UUID.randomUUID().toString().replace("-", ""), 45_000L) { }
                launched.emit(resp.session)
                fabPhase.value = FabPhase.DONE
                delay(2000)
            } catch (e: Exception) {
                showToast("launch failed: ${e.message}")
                ClientReporter.error("launch default session", e)
                fabPhase.value = FabPhase.ERROR
                delay(3000)
            }
            // Reached after both the success and failure delays, so the FAB always ends idle.
            fabPhase.value = FabPhase.IDLE
        }
    }

    /** Launch a stored recording as a new session by queueing its audio. */
    fun launchRecording(recording: LocalRecording) {
        Platform.require().appScope.launch {
            fabPhase.value = FabPhase.WORKING
            val file = Recordings.audioFile(recording)
            // The launch uses the current time as its start, not the stored recording's, and
            // passes no recording id.
            queueLaunch(
                recording.durationMs, System.currentTimeMillis(), file, null,
            )
        }
    }

}
