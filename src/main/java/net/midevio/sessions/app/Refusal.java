/*
 * Two refusal reasons, FULL and NO_ROOM, as plain enum constants.
 */
package net.midevio.sessions.app;

public enum Refusal {
    FULL,
    NO_ROOM
}
