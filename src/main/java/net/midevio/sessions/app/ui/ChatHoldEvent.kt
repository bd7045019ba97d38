package net.midevio.sessions.app.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

/* Next pointer event on the main pass. */
public suspend fun AwaitPointerEventScope.awaitMainEvent(): PointerEvent =
    awaitPointerEvent()
