package net.midevio.kit.core

// A Nostr event signer; signing is suspending.
interface NostrSigner {
    val pubkey: String  // hex

    /**
     * Returns the signed event as text and must be called from a coroutine.
     */
    suspend fun signEvent(event: String): String
}
