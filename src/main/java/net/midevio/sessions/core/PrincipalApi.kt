package net.midevio.sessions.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.midevio.kit.core.AuthedHttp
import okhttp3.OkHttpClient

// Authenticated /api/principal client on the terminal-api origin. Responses are
// returned as the server's raw JSON objects.
class PrincipalApi(http: OkHttpClient, getToken: suspend () -> String?) :
    AuthedHttp(ServerConfig.baseUrl, http, getToken) {

    val json = Json { ignoreUnknownKeys = true }

    /**
     * The cast throws ClassCastException when the body is a JSON array or primitive; every call in
     * this class behaves the same way.
     */
    suspend fun me(): JsonObject = json.parseToJsonElement(request("GET", "/api/principal/me")) as JsonObject

    suspend fun view(): JsonObject = json.parseToJsonElement(request("GET", "/api/principal/view")) as JsonObject

    suspend fun supportViews(): JsonObject = json.parseToJsonElement(request("GET", "/api/principal/support-views")) as JsonObject

    suspend fun agreement(): JsonObject = json.parseToJsonElement(request("GET", "/api/principal/agreement")) as JsonObject
    suspend fun agreementCopy(): JsonObject = json.parseToJsonElement(request("GET", "/api/principal/agreement/copy")) as JsonObject

    // Posts the typed name and consent; returns the server's unsigned event as JSON text.
    suspend fun agreementDraft(typedName: String, consent: Boolean): String {
        val body = buildJsonObject { put("typed_name", typedName); put("consent", consent) }
        val text = request("POST", "/api/principal/agreement/draft", body)
        // A missing or non-object "unsigned_event" fails with IllegalStateException. The object is
        // re-serialized with toString, so its spacing can differ from the server's original text.
        return ((json.parseToJsonElement(text) as JsonObject)["unsigned_event"] as? JsonObject)
            ?.toString() ?: error("no unsigned_event")
    }

    // Sends the signed event, as a JSON string, under "event".
    suspend fun agreementSign(signedEventJson: String): JsonObject {
        // The server receives this as an escaped string value, not a nested object.
        val body = buildJsonObject { put("event", signedEventJson) }
        return json.parseToJsonElement(
            request("POST", "/api/principal/agreement/sign", body)
        ) as JsonObject
    }
}
