package net.midevio.sessions.app;

import android.content.res.Resources;

/**
 * The Context members that {@link AppHost} hands on. Declared in Java so that the Application's own
 * getters implement them and Kotlin callers read them as properties (host.resources).
 */
public interface HostContext {
    Resources getResources();
}
