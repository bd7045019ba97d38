/*
 * Process-wide concurrent map from a session string to a function returning Boolean.
 */
package net.midevio.sessions.app.ui;

import java.util.concurrent.ConcurrentHashMap;

public abstract class ChatAtPresent {

    public static final ConcurrentHashMap<String, kotlin.jvm.functions.Function0<Boolean>> bySession = new ConcurrentHashMap<>();
}
