/*
 * Defines four purposes: dictate, draft, launch and record.
 */
package net.midevio.sessions.app.voice;

public enum Purpose {
    DICTATE,
    DRAFT,
    LAUNCH,
    RECORD
}
