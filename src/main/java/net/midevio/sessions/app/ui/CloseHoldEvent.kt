package net.midevio.sessions.app.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass

/* Next pointer event on the initial pass, before children can consume it. */
public suspend fun AwaitPointerEventScope.awaitInitialEvent(): PointerEvent =
    awaitPointerEvent(PointerEventPass.Initial)
