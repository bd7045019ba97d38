package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.PrincipalApi

/** Any failure in the chat list goes through [fail] with its label and error. */
internal fun ChatShellFailHandler(
    scope: CoroutineScope,
    shellError: MutableState<String?>,
    isViewing: Boolean,
    api: PrincipalApi,
    app: AppHost,
): (String, Throwable) -> Unit = { label, error ->
    fail(scope, shellError, isViewing, api, app, label, error)
}
