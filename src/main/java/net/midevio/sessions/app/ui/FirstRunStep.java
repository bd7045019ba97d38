/*
 * Five first-run steps as enum constants, ordered Choose through Share.
 */
package net.midevio.sessions.app.ui;

public enum FirstRunStep {
    Choose,
    Existing,
    Words,
    Check,
    Share
}
