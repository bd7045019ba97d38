/*
 * Three navigation outcomes, NEXT, BACK and NONE, as enum constants.
 */
package net.midevio.sessions.app.ui;

public enum ChatSwipe$Nav { NEXT, BACK, NONE }
