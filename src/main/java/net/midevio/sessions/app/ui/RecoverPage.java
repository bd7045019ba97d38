/*
 * The three recovery pages: a hub, a manual path and handover.
 */
package net.midevio.sessions.app.ui;

public enum RecoverPage {
    Hub,
    Manual,
    Handover
}
