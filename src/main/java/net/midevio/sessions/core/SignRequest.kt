/*
 * Holds one serializable request to sign or decrypt, with its statement, status, timestamps,
 * allowed signers and optional outcome; defaults let JSON that omits most fields still decode.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class SignRequest(
    val id: String,
    val title: String = "",
    val statement: String = "",
    val statement_sha256: String = "",
    val raised_by: String = "",
    val task_id: String = "",
    val status: String = "pending",
    val created_ms: Long = 0L,
    val expires_ms: Long? = null,
    val signed_ms: Long? = null,
    val signer: String? = null,
    val signers: List<String> = listOf("amber", "yubikey"),
    val action: String = "sign",
    val ciphertext_sha256: String? = null,
    val checks_expected: Boolean = false,
    val outcome: OpenOutcome? = null,
) {
    fun isDecrypt(): Boolean = action == "decrypt"
    /**
     * Decrypt requests never accept amber, even when "amber" is listed; with the default signers,
     * action "sign" gives true and "decrypt" gives false.
     */
    val acceptsAmber: Boolean get() = !isDecrypt() && signers.contains("amber")
}
