/*
 * Process-wide UI state: an observable region starting at LIST, plus two volatile flags that start
 * false.
 */
package net.midevio.sessions.app.ui;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public abstract class ActiveRegion {

    public static final MutableStateFlow<Region> region = StateFlowKt.MutableStateFlow(Region.LIST);

    public static volatile boolean tri;

    public static volatile boolean wide;
}
