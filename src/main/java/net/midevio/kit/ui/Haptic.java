/*
 * Enumerates the six haptic feedback kinds, LIGHT through WARN, that callers can request.
 */
package net.midevio.kit.ui;

public enum Haptic {
    LIGHT,
    MEDIUM,
    HEAVY,
    SUCCESS,
    ERROR,
    WARN
}
