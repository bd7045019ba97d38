/*
 * Defines six phases; their declaration order fixes each constant's ordinal.
 */
package net.midevio.sessions.app.voice;

public enum FabPhase {
    IDLE,
    ARMING,
    RECORDING,
    WORKING,
    DONE,
    ERROR
}
