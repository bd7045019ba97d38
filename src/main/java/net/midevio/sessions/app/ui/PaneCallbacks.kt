package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.app.SessionsViewModel

// The owner root's overlay callbacks that its decompiled pieces (RootListScreen,
// RootSecondaryScreens, RootAnimatedContent, RootScreenLambda41/43) remember: each opens or closes
// one overlay, as the owner root's own lambdas do.

/** Back or close on a pane: the pane's flag goes false. */
internal class PaneStateCallback(private val classId: Int, private val state: MutableState<*>) : () -> Unit {
    override fun invoke() {
        setShowGates(state, false)
    }
}

/** Closes the gates pane and drops its focused gate. */
internal class PaneSelectionCallback(
    private val state: MutableState<*>,
    private val selected: MutableState<String?>,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        setShowGates(state, false)
        selected.value = null
    }
}

/**
 * An overlay switch: 13 and 14 are recover's restore and rescue buttons, which open their overlay
 * over it; the others are a back or close, which closes theirs.
 */
internal class ViewAsLambda9(private val classId: Int, private val state: MutableState<*>) : () -> Unit {
    override fun invoke() {
        setShowGates(state, classId == 13 || classId == 14)
    }
}

/** Back from the session overlay: a chat steps back through its history, the rest close. */
internal class ViewModelCallback(private val model: SessionsViewModel, private val classId: Int) : () -> Unit {
    override fun invoke() {
        if (classId == 9) model.chatBack() else model.closeOverlay()
    }
}
