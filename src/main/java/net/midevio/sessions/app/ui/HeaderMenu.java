package net.midevio.sessions.app.ui;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.StateFlowImpl;

public abstract class HeaderMenu {

    /**
     * The menu starts closed with selection 0, and systemOpen starts false.
     */
    public static final StateFlowImpl open = FlowKt.MutableStateFlow(Boolean.FALSE);
    public static final StateFlowImpl selected = FlowKt.MutableStateFlow(0);

    public static final StateFlowImpl systemOpen = FlowKt.MutableStateFlow(Boolean.FALSE);

    /**
     * Closes only this menu; selected and systemOpen keep their values.
     */
    public static void hide() {
        open.updateState(null, Boolean.FALSE);
    }
}
