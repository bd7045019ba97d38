package net.midevio.sessions.app.ui

/** Starts the chat model once the shell is shown. */
internal suspend fun ChatShellStart(chats: PrincipalChatsModel) {
    // Runs in the caller's coroutine, so cancelling that coroutine cancels the start.
    chats.start()
}
