/*
 * Five enum constants, with ordinal order H1, H2, H3, CODE, TEXT.
 */
package net.midevio.sessions.app.ui;

public enum Kind { H1, H2, H3, CODE, TEXT }
