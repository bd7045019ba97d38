/*
 * Holds two process-wide values readable from any thread: an observable flag starting false, and a
 * label starting as CTRL.
 */
package net.midevio.sessions.app;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public abstract class KeyboardPresence {

    public static final MutableStateFlow<Boolean> present = StateFlowKt.MutableStateFlow(Boolean.FALSE);
    public static volatile String primaryLabel = "CTRL";
}
