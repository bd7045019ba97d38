/*
 * Three screen areas: the list, the chat and the terminal.
 */
package net.midevio.sessions.app.ui;

public enum Region {
    LIST,
    CHAT,
    TERMINAL
}
