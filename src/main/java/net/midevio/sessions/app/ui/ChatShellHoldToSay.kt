package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.app.voice.PrincipalVoice
import net.midevio.sessions.core.PrincipalApi

/**
 * The list screen's mic: starts a recording without a target chat, but only when writing is allowed, nothing is
 * recording yet and no start is pending.
 */
internal fun ChatShellHoldToSay(
    canWrite: Boolean,
    livePhase: PrincipalVoice.Phase?,
    api: PrincipalApi,
    starting: MutableState<Boolean>,
    shellError: MutableState<String?>,
): () -> Unit = {
    if (canWrite && livePhase == null && !starting.value) {
        // Any earlier error is cleared before starting.
        shellError.value = null
        // A null target starts a recording for a new chat rather than an existing one.
        PrincipalVoice.start(api, null)
    }
}
