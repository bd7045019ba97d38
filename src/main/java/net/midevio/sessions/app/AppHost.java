package net.midevio.sessions.app;

/**
 * Declares no methods, so any class can implement it without adding code.
 */
public interface AppHost {
}
