/*
 * Builds a client report for a chat-shell failure and posts it as JSON to the principal
 * client-report endpoint. chatShellReport skips this while the owner is only viewing, and it holds
 * back any error the report itself throws; report is a shorter name for the same call.
 */
package net.midevio.sessions.app.ui

import kotlinx.serialization.json.JsonObject
import net.midevio.kit.core.ClientReport
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.core.json

/**
 * Send a chat-shell failure to /api/principal/client-report.
 */
internal suspend fun reportChatShellError(api: PrincipalApi, app: AppHost, where: String, e: Throwable) {
    // When the exception has no message, its simple class name is used instead, so a send failure
    // reads "chat shell send: IOException".
    val report = ClientReport(
        client = (app as SessionsApp).clientName,
        kind = "error",
        message = "chat shell $where: ${e.message ?: e.javaClass.simpleName}",
        detail = "",
        screen = "principal-chat-shell",
        device = app.deviceDescription,
        window = "",
    )
    val body = json.encodeToJsonElement(ClientReport.serializer(), report) as JsonObject
    api.request("POST", "/api/principal/client-report", body)
}

/** Reports a chat-shell failure, unless the owner is only viewing as the principal. */
internal suspend fun chatShellReport(where: String, e: Throwable, app: AppHost, api: PrincipalApi, viewing: Boolean) {
    if (!viewing) runCatching { reportChatShellError(api, app, where, e) }
}

internal suspend fun report(where: String, e: Throwable, app: AppHost, api: PrincipalApi, viewing: Boolean) =
    chatShellReport(where, e, app, api, viewing)
