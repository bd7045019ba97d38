package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

// The owner root's pane flags, written through one setter each (the decompiled root's
// RootScreenLambda48, OwnerRootScreen3_1 and OpenChatAction call them).

internal fun setShowGates(state: MutableState<*>, value: Boolean) {
    @Suppress("UNCHECKED_CAST")
    (state as MutableState<Any?>).value = value
}

internal fun setShowNotes(state: MutableState<*>, value: Boolean) {
    @Suppress("UNCHECKED_CAST")
    (state as MutableState<Any?>).value = value
}

internal fun setRootPaneOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
