package net.midevio.sessions.app.voice

import java.io.File

/** The `save` callback for [PrincipalVoice.send]: an existing [recording] counts as kept;
 *  otherwise the file is saved now, and a failed save yields false instead of throwing. */
internal fun SaveRecording(recording: LocalRecording?, file: File, mime: String, durationMs: Long, startedAt: Long) = {
            recording != null ||
                runCatching { Recordings.save(durationMs, startedAt, file, mime) }.isSuccess
        }
