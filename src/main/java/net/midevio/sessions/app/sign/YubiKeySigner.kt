package net.midevio.sessions.app.sign

import java.security.MessageDigest
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import net.midevio.sessions.app.AndroidYubiKey
import net.midevio.sessions.core.Piv
import net.midevio.sessions.core.SignRequest

import okhttp3.Headers

/**
 * Signs a [SignRequest] with a key held in a PIV slot of a YubiKey. When the YubiKey is not yet
 * linked, the same touch also signs the id from the Amber certificate.
 */
class YubiKeySigner(
    private val yubiKey: AndroidYubiKey,
    /** The PIV slot key registered for a YubiKey serial. */
    private val keyFor: suspend (serial: Long) -> Piv.SlotKey,
    /** The Amber certificate to link this YubiKey with, or null if it is already linked. */
    private val certificateFor: suspend (serial: Long) -> String?,
    /** Sends the link signature (if any) and the request signature, returning the updated request. */
    private val submit: suspend (r: SignRequest, linkSignature: ByteArray?, signature: ByteArray) -> SignRequest,
) {

    /** Progress reported while signing. */
    sealed interface Step {

        data object Linking : Step

        data object Reading : Step

        data object Sending : Step

        data object Touch : Step
    }

    data class Result(val request: SignRequest, val serial: Long, val linkedNow: Boolean)

    /**
     * Reports Reading, Linking, Touch and Sending in that order. Throws if the card changed
     * between sessions or the certificate has no id.
     */
    suspend fun sign(
        r: SignRequest,
        pin: CharArray,
        step: (Step) -> Unit,
    ): Result {
        step(Step.Reading)
        val serial = withContext(Dispatchers.IO) {
            yubiKey.open { connection ->
                val piv = Headers.Builder(connection)
                piv.select()
                piv.serial()
            }
        }
        /**
         * The key is looked up between sessions, so no card connection stays open during that
         * call.
         */
        val key = keyFor(serial)

        step(Step.Linking)
        val certificate = certificateFor(serial)

        step(Step.Touch)
        val (linkSignature, signature) = withContext(Dispatchers.IO) {
            yubiKey.open { connection ->
                val piv = Headers.Builder(connection)
                piv.select()
                // The card must be the one whose serial was read above.
                check(piv.serial() == serial) { "A different YubiKey was plugged in. Try again." }
                // One PIN check in this session covers both signatures.
                piv.verifyPin(pin)

                // Linking: sign the id carried by the Amber certificate.
                val linkSignature = certificate?.let { cert ->
                    val id = ((Json.parseToJsonElement(cert) as? JsonObject)?.get("id") as? JsonPrimitive)?.content
                        ?: error("Amber returned no certificate.")
                    // The link prefix differs from the request prefix, so the two signed messages
                    // never have the same bytes.
                    val digest = MessageDigest.getInstance("SHA-256")
                        .digest("SEQ1-SIGNER/1\n$id".toByteArray(Charsets.UTF_8))
                    piv.sign(key.slot, digest)
                }

                // The statement hash is lowercased with a fixed locale so the signed bytes do not
                // depend on how its hex was cased or on the device locale.
                val statement = r.statement_sha256.lowercase(Locale.ROOT)
                val digest = MessageDigest.getInstance("SHA-256")
                    .digest("SEQ1-SIGN/1\n${r.id}\n$statement".toByteArray(Charsets.UTF_8))
                val signature = piv.sign(key.slot, digest)
                linkSignature to signature
            }
        }

        step(Step.Sending)
        val request = submit(r, linkSignature, signature)
        /**
         * linkedNow is true only when a certificate was returned.
         */
        return Result(request, serial, certificate != null)
    }
}
