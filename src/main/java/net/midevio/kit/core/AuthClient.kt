package net.midevio.kit.core

import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The NIP-98 sign-in POST. The event signed by the signer is sent base64-encoded in the
 * `Authorization: Nostr <b64>` header and the minted [SessionToken] is parsed from the reply.
 * The signer is also consulted to label an unauthorised pubkey when the server does not name one.
 *
 * Throws [AuthError.UnauthorisedPubkey] (`unauthorised_pubkey`) or [AuthError.Rejected].
 */
class AuthClient(private val client: OkHttpClient, private val baseUrl: String) {
    suspend fun login(signer: NostrSigner): SessionToken {
        val url = "$baseUrl/login"
        // The signature covers this exact URL and method, so the request below must use the same
        // values.
        val signedEventJson = signer.signHttpAuth(url, "POST")
        return withContext(Dispatchers.IO) {
            // The signed event's bytes go base64-encoded in the header. The POST body is empty.
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Nostr " + Base64.getEncoder().encodeToString(signedEventJson.toByteArray()))
                .post(ByteArray(0).toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // A body that is not a JSON object gives null, so the error falls back to
                    // "http_<code>", e.g. "http_502".
                    val obj = runCatching { KitJson.parseToJsonElement(body).jsonObject }.getOrNull()
                    val err = obj?.get("error")?.jsonPrimitive?.content
                        ?: "http_${response.code}"
                    // Both spellings are accepted and mapped to the same error.
                    if (err == "unauthorized_pubkey" || err == "unauthorised_pubkey") {
                        // If the server does not name the rejected key, the signer's own pubkey is
                        // reported.
                        val who = obj?.get("pubkey")?.jsonPrimitive?.content ?: signer.pubkey
                        throw AuthError.UnauthorisedPubkey(who, baseUrl)
                    }
                    throw AuthError.Rejected(err, response.code)
                }
                // A success body that is not a valid SessionToken throws a serialization error
                // rather than an AuthError.
                KitJson.decodeFromString(SessionToken.serializer(), body)
            }
        }
    }
}
