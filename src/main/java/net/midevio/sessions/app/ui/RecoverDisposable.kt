package net.midevio.sessions.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import net.midevio.sessions.app.recover.Recover
import net.midevio.sessions.app.recover.YubiKeyUnlock

/** Clears the typed text and the opened document when the effect leaves. */
internal fun DisposableEffectScope.RecoverDisposable(
    typed: MutableState<String>,
    doc: MutableState<Recover.Doc?>,
): DisposableEffectResult =
    onDispose {
        // Both are cleared on leaving, so typed text and the opened document never outlive the
        // effect.
        typed.value = ""
        doc.value = null
    }

/** Drops the unlock session and clears [input] when the effect leaves. */
internal fun DisposableEffectScope.UnlockDisposable(
    session: MutableState<YubiKeyUnlock.Session?>,
    input: MutableState<String>,
): DisposableEffectResult =
    onDispose {
        // Dropping the session on leaving means a later entry must start a new unlock.
        session.value = null
        input.value = ""
    }
