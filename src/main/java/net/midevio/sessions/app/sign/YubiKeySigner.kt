package net.midevio.sessions.app.sign

import java.security.MessageDigest
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

import net.midevio.kit.core.NostrSigner
import net.midevio.kit.core.hexToBytes
import net.midevio.sessions.app.AndroidYubiKey
import net.midevio.sessions.app.PivReader
import net.midevio.sessions.core.KeySignature
import net.midevio.sessions.core.Piv
import net.midevio.sessions.core.SignRequest
import net.midevio.sessions.core.SignerKey
import net.midevio.sessions.core.SignerLink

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

    /**
     * The signer as the signing card builds it: the key registered for a serial comes from the
     * enrolled [signers] (a key not linked yet is read from the card); a key not linked yet gets a
     * certificate that [amber] signs for [amberPubkey], which [link] sends with the key's proof
     * before [submit] hands in the request's signature.
     */
    constructor(
        yubiKey: AndroidYubiKey,
        signers: suspend () -> List<SignerKey>,
        amberPubkey: suspend () -> String?,
        link: suspend (SignerLink) -> Unit,
        submit: suspend (KeySignature) -> SignRequest,
        amber: suspend () -> NostrSigner,
    ) : this(yubiKey, Linking(yubiKey, signers, amberPubkey, link, submit, amber))

    private constructor(yubiKey: AndroidYubiKey, l: Linking) : this(
        yubiKey,
        { serial -> l.keyFor(serial) },
        { serial -> l.certificateFor(serial) },
        { r, linkSignature, signature -> l.send(r, linkSignature, signature) },
    )

    /** What the steps of one signature share: the key read for the serial and its certificate. */
    private class Linking(
        private val yubiKey: AndroidYubiKey,
        private val signers: suspend () -> List<SignerKey>,
        private val amberPubkey: suspend () -> String?,
        private val link: suspend (SignerLink) -> Unit,
        private val submit: suspend (KeySignature) -> SignRequest,
        private val amber: suspend () -> NostrSigner,
    ) {
        private var key: Piv.SlotKey? = null
        private var linked = false
        private var certificate: String? = null

        suspend fun keyFor(serial: Long): Piv.SlotKey {
            val enrolled = signers().firstOrNull { it.kind == "yubikey" && it.serial == serial }
            linked = enrolled != null
            val k = enrolled?.let { Piv.SlotKey(it.slot.toInt(16), hexToBytes(it.pubkey)) }
                ?: withContext(Dispatchers.IO) {
                    yubiKey.open { connection ->
                        val piv = PivReader(connection)
                        piv.select()
                        Piv.preferredSlots.firstNotNullOfOrNull { piv.slotKey(it) }
                    }
                }
                ?: error("This YubiKey holds no key to sign with.")
            key = k
            return k
        }

        /** The certificate naming this key, signed in Amber; null when the key is linked already. */
        suspend fun certificateFor(serial: Long): String? {
            if (linked) return null
            val k = key ?: error("The YubiKey was not read.")
            val pubkey = amberPubkey() ?: error("Sign in to Sessions first.")
            val unsigned = buildJsonObject {
                put("pubkey", pubkey)
                put("created_at", System.currentTimeMillis() / 1000)
                put("kind", 27306)
                putJsonArray("tags") {
                    addJsonArray { add("purpose"); add("seq1-signer/1") }
                    addJsonArray { add("key"); add(k.publicKeyHex) }
                    addJsonArray { add("serial"); add(serial.toString()) }
                    addJsonArray { add("slot"); add(k.slot.toString(16)) }
                }
                put("content", "Sign requests with YubiKey $serial (slot ${k.slot.toString(16)}).")
            }.toString()
            return amber().signEvent(unsigned).also { certificate = it }
        }

        suspend fun send(r: SignRequest, linkSignature: ByteArray?, signature: ByteArray): SignRequest {
            val k = key ?: error("The YubiKey was not read.")
            if (linkSignature != null) link(SignerLink(certificate ?: error("Amber returned no certificate."), linkSignature))
            return submit(KeySignature(r.id, k.publicKeyHex, signature))
        }
    }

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
                val piv = PivReader(connection)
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
                val piv = PivReader(connection)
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
