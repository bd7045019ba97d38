/*
 * Process-wide observable menu state: the open and systemOpen flags start false, and selected
 * starts at 0.
 */
package net.midevio.sessions.app.ui;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public abstract class HeaderMenu {

    public static final MutableStateFlow<Boolean> open = StateFlowKt.MutableStateFlow(Boolean.FALSE);
    public static final MutableStateFlow<Integer> selected = StateFlowKt.MutableStateFlow(0);

    public static final MutableStateFlow<Boolean> systemOpen = StateFlowKt.MutableStateFlow(Boolean.FALSE);

    /**
     * Clears only open. selected and systemOpen keep their current values.
     */
    public static void hide() {
        open.setValue(Boolean.FALSE);
    }
}
