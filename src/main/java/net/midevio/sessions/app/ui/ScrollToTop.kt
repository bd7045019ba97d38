package net.midevio.sessions.app.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(
    total: Int,
    listState: LazyListState,
) {
    // An empty list is skipped because it has no item 0.
    if (total > 0) listState.animateScrollToItem(0)
}
