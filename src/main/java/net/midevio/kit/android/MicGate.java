/*
 * Static fields only: a name defaulting to "SEQ1", three callbacks and a Purpose key, each null
 * until assigned.
 */
package net.midevio.kit.android;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import net.midevio.sessions.app.voice.Purpose;

public abstract class MicGate {
    public static String appName = "SEQ1";
    public static Function0<Unit> pending;
    public static Function0<Unit> pendingDenied;
    public static Purpose pendingKey;
    public static Function0<Unit> requester;
}
