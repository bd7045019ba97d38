/*
 * Defines seven session kinds, with OTHER as the last constant.
 */
package net.midevio.sessions.core;

public enum SessionKind {
    HEAL,
    PASN,
    INBOX,
    PARKED,
    INTEL,
    HUMAN,
    OTHER
}
