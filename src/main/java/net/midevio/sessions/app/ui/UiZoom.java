package net.midevio.sessions.app.ui;

import kotlin.ranges.RangesKt;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import net.midevio.sessions.app.SharedPrefsStore;

/**
 * Global UI zoom. prefs must be assigned for changes to persist, otherwise they last only in
 * memory.
 */
public abstract class UiZoom {
    public static SharedPrefsStore prefs;
    /** 1.0 is the default. */
    public static final MutableStateFlow<Float> zoom = StateFlowKt.MutableStateFlow(Float.valueOf(1.0f));

    /**
     * Rounds to one decimal, clamps to 0.7..1.6 and stores the value when prefs are set.
     */
    public static void set(float f) {
        // Rounds first, then clamps. For example, 1.26 becomes 1.3, 2.0 becomes 1.6 and 0.5
        // becomes 0.7. NaN rounds to 0 and becomes 0.7.
        float rounded = RangesKt.coerceIn(Math.round(f * 10.0f) / 10.0f, 0.7f, 1.6f);
        MutableStateFlow<Float> flow = zoom;
        flow.getClass();
        flow.setValue(Float.valueOf(rounded));
        SharedPrefsStore store = prefs;
        if (store != null) {
            // Stores the value now held by the flow, not the raw argument.
            store.putFloat("zoom", ((Number) flow.getValue()).floatValue());
        }
    }
}
