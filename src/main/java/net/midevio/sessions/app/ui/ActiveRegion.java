package net.midevio.sessions.app.ui;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.StateFlowImpl;

public abstract class ActiveRegion {

    /**
     * Starts at LIST, and tri and wide start false.
     */
    public static final StateFlowImpl region = FlowKt.MutableStateFlow(Region.LIST);

    public static volatile boolean tri;

    public static volatile boolean wide;
}
