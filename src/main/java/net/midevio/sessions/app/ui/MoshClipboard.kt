package net.midevio.sessions.app.ui

import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.macbookClipboard

/* Sends the mosh command to the MacBook clipboard. */
public suspend fun moshClipboard(vm: SessionsViewModel, cmd: String) {
    // Suspends until vm.api.macbookClipboard returns; any exception it throws reaches the caller.
    vm.api.macbookClipboard(cmd)
}
