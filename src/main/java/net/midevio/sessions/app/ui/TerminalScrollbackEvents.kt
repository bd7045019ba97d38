package net.midevio.sessions.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.unit.Density

// Forwards pane scroll events to the terminal scrollback list.
internal suspend fun collectScrollEvents(
    isActive: () -> Boolean,
    listState: LazyListState,
    density: Density,
) {
    // Suspends until PaneScroll.events completes or the calling coroutine is cancelled.
    PaneScroll.events.collect(ChatBodyScrollCollector(isActive, listState, density))
}
