package net.midevio.sessions.core

import java.math.BigInteger
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import net.midevio.kit.core.X25519
import net.midevio.kit.core.hexToBytes

/**
 * The rescue-host end-to-end channel, app side.
 *
 * The shared secret is an X25519 exchange between the app secret and the agent's ephemeral key.
 * Frames are sealed with ChaCha20-Poly1305 under keys derived from that secret, with the grant id
 * as the HMAC key of the extract step:
 *  - keys: HMAC(HMAC(grantId, dh), INFO_C2A ‖ 0x01) for the send direction, and the same with
 *    INFO_A2C for the receive direction
 *  - the agent's eph arrives Ed25519-encoded and is converted to X25519 via the birational map
 *    u = (1+y)·(1-y)^-1 mod p
 *  - frame nonce = 4 zero bytes ‖ the counter as 8-byte little-endian
 */
public abstract class RescueE2e
{
    /** One direction pair of the channel; send/recv from THIS side's point of view. */
    class Channel (val send: ByteArray, val recv: ByteArray)
    {
        /**
         * Feeds the nonce, so a value reused under the same key repeats a nonce, which
         * ChaCha20-Poly1305 must never do.
         */
        var sendN: Long = 0      // app→agent frames so far

        var recvN: Long = 0      // agent→app frames so far

        companion object
        {
            /** ChaCha20-Poly1305 with nonce = 4 zero bytes ‖ counter, little-endian. */
            fun cipher (mode: Int, n: Long, key: ByteArray): Cipher
            {
            val c = Cipher.getInstance ("ChaCha20-Poly1305")
            // Bytes 4..11 carry n little-endian, so n = 258 gives 00 00 00 00 02 01 00 00 00 00 00
            // 00.
            val iv = ByteArray (12) { if (it < 4) 0 else ((n ushr (8 * (it - 4))) and 0xff).toByte () }

            val spec = IvParameterSpec (iv)
            c.init (mode, SecretKeySpec (key, "ChaCha20"), spec)
            return c
        }

        }
    }




    internal companion object
    {
        // Key-derivation domain strings, one per direction.
        val INFO_A2C = "seq1-rescue-e2e/1 agent->app".toByteArray (Charsets.UTF_8)

        val INFO_C2A = "seq1-rescue-e2e/1 app->agent".toByteArray (Charsets.UTF_8)

        val P = BigInteger.ONE.shiftLeft (255).subtract (BigInteger.valueOf (19)) // 2^255 - 19

        val rng: SecureRandom = SecureRandom()

        /**
         * Derive the app channel from the agent's ephemeral Ed25519 public key and the
         * grant id (hex). `eph` is 32 bytes of hex in any case, surrounding whitespace allowed.
         *
         * The key derivation is `Mac` directly: one-block HKDF, `HMAC(PRK, info ‖ 0x01)` with
         * `PRK = HMAC(grantId, dh)`.
         */
        fun appChannel (eph: String, grantIdHex: String, appSecret: ByteArray): Channel
        {
            // eph (Edwards y, little-endian, sign bit cleared) → Montgomery u. `P` is 2^255 − 19.
            val ephHex = eph.trim ().lowercase ()

            // Checked before decoding so that malformed input fails here with a clear message.
            require (ephHex.length == 64 && ephHex.all { it in '0'..'9' || it in 'a'..'f' }) { "eph is not 32 bytes of hex" }

            // Clearing bit 7 of the last byte drops the sign bit, and reversing turns the
            // little-endian bytes big-endian for BigInteger.
            val u = BigInteger (1, hexToBytes (ephHex).also { it[31] = (it[31].toInt () and 0x7F).toByte () }.reversedArray ())

            // Values of P or more are rejected rather than reduced, so an unreduced encoding never
            // passes.
            require (u < P) { "eph is not a canonical point" }

            val denom = BigInteger.ONE.subtract (u).mod (P)

            require (denom.signum () != 0) { "eph is a degenerate point" } // u ≡ 1 mod P (the identity)

            // u = (1+y)·(1-y)⁻¹ mod P, written out little-endian into 32 bytes.
            val ephX = BigInteger.ONE.add (u).multiply (denom.modInverse (P)).mod (P)

            val ephXBytes = ephX.toByteArray ()
            // toByteArray is big-endian and may carry a leading zero sign byte or run short. This
            // reverses it, keeps the low 32 bytes and zero-pads the rest.
            val ephX25519 = ByteArray (32) { val j = ephXBytes.size - 1 - it; if (j >= 0) ephXBytes[j] else 0 }
            val dh = X25519.scalarMult (appSecret, ephX25519)

            // A low-order point gives an all-zero secret regardless of our key.
            require (dh.any { it != 0.toByte () }) { "end-to-end key is a low-order point" }

            val gid = grantIdHex.trim ().lowercase ()

            require (gid.length == 64) { "grant id is not 32 bytes of hex" }
            val grant = hexToBytes (gid)

            fun derive (info: ByteArray): ByteArray
            {
            val prk = Mac.getInstance ("HmacSHA256").run { init (SecretKeySpec (grant, "HmacSHA256")); doFinal (dh) }

            // One expand block yields 32 bytes, which is the ChaCha20 key size.
            return Mac.getInstance ("HmacSHA256").run {
                init (SecretKeySpec (prk, "HmacSHA256")); doFinal (info + byteArrayOf (1)) }

        }

            // The app→agent key sends from here, the agent→app key receives.
            return Channel (derive (INFO_C2A), derive (INFO_A2C))
        }
    }
}
