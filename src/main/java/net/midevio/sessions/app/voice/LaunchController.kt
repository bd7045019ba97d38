package net.midevio.sessions.app.voice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Haptic
import net.midevio.kit.ui.Kit

object LaunchController {
    var armJob: Job? = null
    var held = false
    var holdStartedRecording = false

    /** When set, a hold records with [Purpose.RECORD] instead of [Purpose.LAUNCH],
     *  and a tap launches nothing. */
    val recordMode = MutableStateFlow(false)

    /** The purpose waiting for the microphone permission; the grant starts it. */
    var pendingAfterPermission: Purpose? = null

    /** While set, the FAB starts no new recording. */
    val disabled = MutableStateFlow(false)

    /**
     * Main dispatcher, so the arm delay and the phase changes run on the main thread.
     */
    val scope = CoroutineScope(Dispatchers.Main)

    /**
     * FAB press. From IDLE it arms, then after 350ms of holding starts a
     * Launch (or Record) recording. While a Launch/Record recording is live
     * the press only marks the hold.
     */
    fun press() {
        // While a Launch or Record recording is live, a press only marks the hold, and release()
        // decides whether to stop.
        if (recordingPurpose() != null) {
            held = true
            holdStartedRecording = false
            return
        }
        if (disabled.value || VoiceActions.fabPhase.value != FabPhase.IDLE) return
        held = true
        holdStartedRecording = false
        (Kit.current ?: error("Kit.install() not called")).haptic(Haptic.LIGHT)
        VoiceActions.fabPhase.value = FabPhase.ARMING
        armJob = scope.launch {
            delay(350)
            // the recording belongs to the hold only if the FAB is still held
            holdStartedRecording = held
            (Kit.current ?: error("Kit.install() not called")).haptic(Haptic.HEAVY)
            VoiceActions.fabPhase.value = FabPhase.RECORDING
            Recorder.start(if (recordMode.value) Purpose.RECORD else Purpose.LAUNCH, null)
        }
    }

    /** The purpose of the live recording if it is a Launch or Record one, else null. */
    fun recordingPurpose(): Purpose? =
        Recorder.active.value?.purpose?.takeIf { it == Purpose.LAUNCH || it == Purpose.RECORD }

    /** FAB release: cancels the arm, or stops the recording the hold started. */
    fun release(longPress: Boolean) {
        val wasHeld = held
        held = false
        when {
            VoiceActions.fabPhase.value == FabPhase.ARMING -> {
                armJob?.cancel()
                VoiceActions.fabPhase.value = FabPhase.IDLE
                // Releasing before 350ms counts as a tap: it launches the default action, except
                // in record mode.
                if (wasHeld && !recordMode.value)
                    VoiceActions.launchDefault()
            }
            // The first release after a hold-started recording clears the flag, so a later press
            // and release falls through to the stop below.
            recordingPurpose() != null && holdStartedRecording -> {
                holdStartedRecording = false
                if (longPress) stop()       // tap-release = hands-free: stay open
            }
            recordingPurpose() != null && wasHeld -> stop()
        }
    }

    /** Begin hands-free from IDLE. No-op otherwise. */
    fun startHandsFree(purpose: Purpose) {
        if (disabled.value) return
        if (recordingPurpose() != null) return
        if (VoiceActions.fabPhase.value != FabPhase.IDLE) return
        // Clears leftover hold state so that a later release is not taken as ending this session.
        armJob?.cancel(); held = false; holdStartedRecording = false
        (Kit.current ?: error("Kit.install() not called")).haptic(Haptic.HEAVY)
        VoiceActions.fabPhase.value = FabPhase.RECORDING
        Recorder.start(purpose, null)
    }

    /** Stop the live recording. */
    fun stop() {
        (Kit.current ?: error("Kit.install() not called")).haptic(Haptic.MEDIUM)
        // A Record recording stays in RECORDING and any other purpose moves to WORKING.
        VoiceActions.fabPhase.value =
            if (recordingPurpose() == Purpose.RECORD) FabPhase.RECORDING else FabPhase.WORKING
        Recorder.stop()
    }
}
