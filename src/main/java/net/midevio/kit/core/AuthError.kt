/*
 * Sealed sign-in failures: a key the server does not authorise, or any other refusal.
 */
package net.midevio.kit.core

/** NIP-98 sign-in errors. */
sealed class AuthError(message: String) : Exception(message) {
    /**
     * tags only fills the message text; AuthClient passes its base URL here.
     */
    class UnauthorisedPubkey(val pubkey: String, tags: String) :
        AuthError("Key $pubkey is not authorised for $tags")

    /**
     * status appears only in the message, while reason stays readable.
     */
    class Rejected(val reason: String, status: Int) :
        AuthError("Login refused ($status): $reason")
}
