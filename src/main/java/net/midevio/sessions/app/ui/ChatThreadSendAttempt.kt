/*
 * Sends the composed message on the IO dispatcher. On any failure it clears waiting and puts the
 * typed text and staged files back into the composer.
 */
package net.midevio.sessions.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.core.PrincipalAttachment
import net.midevio.sessions.core.PrincipalChat

internal suspend fun ChatThreadScreen.sendChatFromComposer(
    api: PrincipalApi,
    chat: PrincipalChat,
    body: String,
    files: List<PrincipalAttachment>,
    text: String,
) {
    try {
        withContext(Dispatchers.IO) { sendChatMessage(api, chat, body = body, files = files) }
    } catch (t: Throwable) {
        waiting = false
        typed = text
        staged = files
        // Only the first part of plainProblem's pair is shown, and the error is also passed to
        // onProblem.
        problem = plainProblem(t).first
        onProblem("send", t)
    }
}
