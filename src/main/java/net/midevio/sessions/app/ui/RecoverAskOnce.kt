package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.app.AppHost

/** Runs the recover screen's ask step for [app] and [present]. */
internal suspend fun askRecoveryOnce(
    app: AppHost,
    present: MutableState<Boolean?>,
) = ask(app, present)
