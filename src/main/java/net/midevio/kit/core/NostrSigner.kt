package net.midevio.kit.core

import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

// A Nostr event signer; signing is suspending.
interface NostrSigner {
    val pubkey: String  // hex

    /**
     * Returns the signed event as text and must be called from a coroutine.
     */
    suspend fun signEvent(event: String): String
}

/**
 * NIP-98: signs a kind-27235 event for this exact [url] and [method], with no content, and
 * returns the signed event JSON that goes base64-encoded into `Authorization: Nostr`.
 */
suspend fun NostrSigner.signHttpAuth(url: String, method: String): String = signEvent(
    buildJsonObject {
        put("pubkey", pubkey)
        put("created_at", System.currentTimeMillis() / 1000)
        put("kind", 27235)
        putJsonArray("tags") {
            addJsonArray { add("u"); add(url) }
            addJsonArray { add("method"); add(method) }
        }
        put("content", "")
    }.toString()
)
