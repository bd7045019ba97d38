/*
 * Defines three dictation phases in declaration order: recording, busy, error.
 */
package net.midevio.sessions.app.voice;

public enum DictatePhase {
    RECORDING,
    BUSY,
    ERROR
}
