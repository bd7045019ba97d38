package net.midevio.sessions.app.ui

import kotlinx.coroutines.flow.MutableSharedFlow

/** Requests for the pane to take focus; up to 4 are buffered. */
object PaneFocus {
    /**
     * tryEmit succeeds while buffered requests are fewer than 4; without replay, requests sent
     * with no collector are lost.
     */
    val requests = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
}
