/*
 * Posts one chat message to the chat-send endpoint as a JSON object holding the session name and
 * the text.
 */
package net.midevio.sessions.app.ui

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.core.PrincipalAttachment
import net.midevio.sessions.core.PrincipalChat
import net.midevio.sessions.core.json

internal suspend fun sendChatMessage(api: PrincipalApi, chat: PrincipalChat, body: String, files: List<PrincipalAttachment>) {
    val payload = buildJsonObject {
        put("session", chat.name)
        put("text", body)
        // The attachments key is left out entirely for an empty list, so a text-only send carries
        // just session and text.
        if (files.isNotEmpty()) put("attachments", json.encodeToJsonElement(ListSerializer(PrincipalAttachment.serializer()), files))
    }
    api.request("POST", "/api/principal/chat/send", payload)
}
