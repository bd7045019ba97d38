/*
 * Three tone choices: Main, Plain and Danger, in that declared order.
 */
package net.midevio.sessions.app.ui;

public enum Tone {
    Main,
    Plain,
    Danger
}
