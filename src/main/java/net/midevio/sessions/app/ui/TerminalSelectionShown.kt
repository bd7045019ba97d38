package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Track the live block list only while the user isn't freezing/holding it.
internal fun refreshShown(
    freeze: SelectionFreeze,
    press: PressHold<*>,
    blocks: State<List<Block>>,
    shown: MutableState<List<Block>>,
) {
    // Either flag blocks the copy, so `shown` keeps its last list while frozen or held.
    if (!freeze.frozen && !press.held) shown.value = blocks.value
}
