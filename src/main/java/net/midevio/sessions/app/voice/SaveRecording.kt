package net.midevio.sessions.app.voice

import java.io.File

/** The `save` callback for [PrincipalVoice.send]: an existing [recording] counts as kept;
 *  otherwise the file is saved now, and a failed save yields false instead of throwing. */
internal fun SaveRecording(recording: LocalRecording?, file: File, session: String?, from: Long, to: Long) = {
            recording != null ||
                runCatching { Recordings.save(from, to, file, session) }.isSuccess
        }
