/*
 * Wraps RecoverButton calls as composable lambdas bound to callbacks, so screens can take button
 * contents as values; each call sets a label and an id string, and the USE MY KEY button also sets
 * Tone.Plain.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable

// Button contents shown on the first-run and recovery screens.
internal fun makeKeyButton(onMakeKey: () -> Unit): @Composable () -> Unit = {
    RecoverButton("MAKE MY KEY", "firstrun-make", onClick = onMakeKey)
}

internal fun useKeyButton(onUseKey: () -> Unit): @Composable () -> Unit = {
    RecoverButton("USE MY KEY", "firstrun-use", tone = Tone.Plain, onClick = onUseKey)
}

internal fun rescueButton(onRescue: () -> Unit): @Composable () -> Unit = {
    RecoverButton("RESCUE", "recover-rescue", onClick = { onRescue() })
}
