package net.midevio.sessions.app.ui

import kotlinx.coroutines.CoroutineScope
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.PrincipalApi

// Coroutine body that reports a chat-shell failure.
fun chatShellFailBlock(where: String, e: Throwable, app: AppHost, api: PrincipalApi, viewing: Boolean): suspend CoroutineScope.() -> Unit = { chatShellReport(where, e, app, api, viewing) }
