package net.midevio.sessions.app.ui

import kotlinx.coroutines.flow.MutableSharedFlow
import net.midevio.sessions.app.Shortcuts

/** Requests for the pane to take focus; up to 4 are buffered. */
object PaneFocus {
    /**
     * tryEmit succeeds while buffered requests are fewer than 4; without replay, requests sent
     * with no collector are lost.
     */
    val requests = MutableSharedFlow<Region>(extraBufferCapacity = 4)

    /** The focused pane is the selected session's. */
    fun isFocused(session: String): Boolean = Shortcuts.selected.value == session
}
