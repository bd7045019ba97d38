/*
 * Two pane positions as enum constants, LEFT at ordinal 0 and RIGHT at 1.
 */
package net.midevio.sessions.app;

public enum Pane { LEFT, RIGHT }
