/*
 * Deletes a local recording by passing its id to Recordings.delete.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.app.voice.Recordings

private fun deleteRecording(r: LocalRecording) { Recordings.delete(r.id) }
