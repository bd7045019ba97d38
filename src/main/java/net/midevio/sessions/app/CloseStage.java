/*
 * Declares three close stages, with ordinal order ARMED, CLOSING, FORCE.
 */
package net.midevio.sessions.app;

public enum CloseStage {
    ARMED,
    CLOSING,
    FORCE
}
