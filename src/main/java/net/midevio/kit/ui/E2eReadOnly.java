/*
 * Builds a one-element set holding a session path when the class loads.
 */
package net.midevio.kit.ui;

import kotlin.collections.SetsKt;

public abstract class E2eReadOnly {
    public static final int $r8$clinit;

    static {
        $r8$clinit = 0;
        SetsKt.setOf("/api/auth/session");
    }
}
