package net.midevio.sessions.app.ui

import net.midevio.sessions.app.voice.Recordings

/** refreshRecordings reloads the on-device recordings. Called off Main. */
internal fun refreshRecordings() { Recordings.refresh() }
