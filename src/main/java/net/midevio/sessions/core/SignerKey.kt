package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * One signer's enrollment record.
 *
 * Fields:
 *   kind     — signer kind, "yubikey" by default.
 *   pubkey   — public key of the signer.
 *   serial   — key serial number, 0 when unset.
 *   slot     — slot of the key, empty when unset.
 *   enrolled_ms — epoch milliseconds when this signer was enrolled.
 */
@Serializable
data class SignerKey(
    val kind: String = "yubikey",
    val pubkey: String = "",
    val serial: Long = 0,
    val slot: String = "",
    val enrolled_ms: Long = 0,
)
