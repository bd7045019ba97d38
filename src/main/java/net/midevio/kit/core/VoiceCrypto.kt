package net.midevio.kit.core

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Seals a recording before it leaves the device: AES-256-GCM under a fresh random key. The
 * [Sealed.payload] (12-byte nonce, then ciphertext and tag) goes to the object store; only the
 * server that is handed [Sealed.keyB64] can open it.
 */
object VoiceCrypto {
    class Sealed(val payload: ByteArray, val keyB64: String)

    private val rng = SecureRandom()

    fun seal(bytes: ByteArray): Sealed {
        val key = ByteArray(32).also { rng.nextBytes(it) }
        val nonce = ByteArray(12).also { rng.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return Sealed(nonce + c.doFinal(bytes), Base64.getEncoder().encodeToString(key))
    }
}
