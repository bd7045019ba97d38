package net.midevio.sessions.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// The session actions of the cards and the model that the server answers directly.

/** Types [text] into the session as a message from the owner (the close-down and its reset). */
suspend fun SessionsApi.inject(session: String, text: String) {
    request("POST", "/api/sessions/inject", JsonObject(mapOf("session" to JsonPrimitive(session), "text" to JsonPrimitive(text))))
}

/** Gives the session the display name [label]; a blank label brings back its own name. */
suspend fun SessionsApi.rename(session: String, label: String) {
    request("POST", "/api/sessions/label", JsonObject(mapOf("session" to JsonPrimitive(session), "label" to JsonPrimitive(label))))
}

/** Puts [text] on the MacBook's clipboard. */
suspend fun SessionsApi.macbookClipboard(text: String) {
    request("POST", "/api/macbook-clipboard", JsonObject(mapOf("text" to JsonPrimitive(text))))
}
