package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

// Records the keyboard modifiers held at each press on the card.
public fun Modifier.sessionCardPointer(
    pickTerminal: MutableState<Boolean>,
    pickModifier: MutableState<Boolean>,
): Modifier = pointerInput(Unit) { awaitPointerEventScope { trackKeyModifiers(pickModifier, pickTerminal) } }
