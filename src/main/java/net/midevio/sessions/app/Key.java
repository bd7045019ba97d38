/*
 * Enumerates named keys (letters, digits, arrows, volume and others), plus a catch-all OTHER
 * constant.
 */
package net.midevio.sessions.app;

public enum Key {
    L,
    D,
    X,
    K,
    ENTER,
    EQUALS,
    PLUS,
    MINUS,
    ZERO,
    ONE,
    TWO,
    THREE,
    ESCAPE,
    UP,
    DOWN,
    LEFT,
    RIGHT,
    VOLUME_DOWN,
    VOLUME_UP,
    OTHER
}
