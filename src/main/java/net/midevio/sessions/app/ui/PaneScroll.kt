package net.midevio.sessions.app.ui

import kotlinx.coroutines.flow.MutableSharedFlow

/** Scroll-wheel events for the pane; up to 16 are buffered. */
object PaneScroll {
    /**
     * The 16 extra slots let bursts of wheel events be emitted without suspending.
     */
    val events = MutableSharedFlow<Pair<Region, Int>>(extraBufferCapacity = 16)
}
