package net.midevio.sessions.app.voice

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import net.midevio.kit.android.MicGate
import net.midevio.sessions.app.Platform

/**
 * Mic control: [start] and [stop] are intents to the [RecordingService]; [active] and [level]
 * expose the current recording state.
 */
object Recorder {
    internal val _active = MutableStateFlow<ActiveRecording?>(null)
    /** The recording in progress (its purpose, target and start), or null when idle. */
    val active: StateFlow<ActiveRecording?> = _active
    internal val _level = MutableStateFlow(0f)
    /** Input level for the meter. */
    val level: StateFlow<Float> = _level
    private val _lastError = MutableStateFlow<String?>(null)

    /** Cancels a recording for [purpose]: clears its pending state and shows [message] as a
     *  toast when given. */
    fun abort(purpose: Purpose, message: String?) {
        // Branches follow the declaration order of Purpose.
        when (purpose.ordinal) {
            // Branches key on ordinal, so reordering or inserting Purpose constants changes which
            // state is reset; ordinals 2 and 3 share the send reset.
            0 -> VoiceActions.dictation.value = null
            1 -> {}
            2, 3 -> {
                VoiceActions.fabPhase.value = FabPhase.IDLE
                // getAndSet takes the arm once, so concurrent aborts clear the phase at most once,
                // under the armed session.
                val pending = PrincipalVoice.armed.getAndSet(null)
                if (pending != null) PrincipalVoice.set(pending.session, null)
            }
            else -> throw NoWhenBranchMatchedException()
        }
        if (message != null) VoiceActions.showToast(message)
    }

    /** Asks the [RecordingService] to start recording for [purpose]. Without the microphone
     *  permission it asks for it through [MicGate] first; the grant starts the recording. */
    fun start(purpose: Purpose, session: String? = null) {
        val ctx = Platform.require()
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            MicGate.pending = { RecordingService.start(ctx, purpose, session) }
            MicGate.pendingKey = purpose
            LaunchController.pendingAfterPermission = purpose
            MicGate.requester?.invoke() ?: abort(purpose, "${MicGate.appName} needs the microphone to record")
            return
        }
        RecordingService.start(ctx, purpose, session)
    }

    /** Asks the [RecordingService] to stop; a failure to reach it is ignored. */
    @JvmStatic
    fun stop() {
        val ctx = Platform.require()
        // Any exception from startService is swallowed, so stop never throws.
        runCatching {
            ctx.startService(Intent(ctx, RecordingService::class.java).setAction("stop"))
        }
    }
}
