/*
 * Holds a fixed read-only set of two API path strings, built once at class load.
 */
package net.midevio.sessions.app;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class PlatformKt {

    public static final Set SESSIONS_E2E_ALLOWED_WRITES = SetsKt.setOf("/api/state-token", "/api/auth/session");
}
