package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * On every press, stores the region that [latest] currently yields into [ActiveRegion.region].
 * Presses are observed on the Initial pass and are never consumed, so children still receive them.
 */
internal suspend fun AwaitPointerEventScope.trackRegionPresses(latest: MutableState<() -> Region>) {
    // This loop never returns. It ends only when the enclosing pointer-input coroutine is
    // cancelled.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // The lambda is called at press time, so a newly swapped lambda takes effect without
        // restarting the loop.
        if (event.type == PointerEventType.Press) ActiveRegion.region.value = latest.value()
    }
}
