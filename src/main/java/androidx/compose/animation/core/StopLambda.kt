/*
 * Bundles three suspend lambda bodies in one class, and an id fixed at construction chooses which
 * one runs, with one captured value as its input. Calling invoke builds a fresh instance with the
 * same id and capture plus the caller's continuation, then runs it at once with a Unit result.
 * Body 0 ends an Animatable's animation and body 2 returns hostSigner for an AppHost. Body 1 turns
 * pasted or scanned text into a DeviceKey paired with the name of the format it recognised, or
 * throws PrincipalKey.InvalidKey with a message for the user.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package androidx.compose.animation.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import net.midevio.kit.core.Bech32
import net.midevio.kit.core.DeviceKey
import net.midevio.kit.core.hexToBytes
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.ui.hostSigner
import net.midevio.sessions.core.PrincipalKey

// Several suspend lambda bodies share this class; [classId] selects which one runs.
class StopLambda : SuspendLambda, Function1<Continuation<Any?>, Any?> {
    /**
     * Ids 0 and 1 have their own branches, and every other value falls to the AppHost branch.
     */
    private val classId: Int
    /**
     * Cast to Animatable, String or AppHost according to classId, so a mismatched pair fails with
     * a ClassCastException when the body runs.
     */
    private val captured: Any?

    constructor(captured: Any?, completion: Continuation<Any?>?, classId: Int) : super(1, completion) {
        this.classId = classId
        this.captured = captured
    }

    /**
     * Each call runs a new instance, so this one only serves as a template holding classId and
     * captured.
     */
    override fun invoke(completion: Continuation<Any?>): Any? {
        return when (classId) {
            0 -> (StopLambda(this.captured as Animatable, completion, 0).invokeSuspend(Result.success(Unit)))
            1 -> (StopLambda(this.captured as String, completion, 1).invokeSuspend(Result.success(Unit)))
            else -> (StopLambda(this.captured as AppHost, completion, 2).invokeSuspend(Result.success(Unit)))
        }
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        return when (classId) {
            0 -> {
                // A failure passed in through the continuation is rethrown before any work; every
                // branch starts this way.
                result.getOrThrow()
                val animatable = this.captured as Animatable
                animatable.endAnimation()
                Unit
            }
            1 -> {
                result.getOrThrow()
                // Accepts an nsec, a 64-digit hex secret, SeedQR digits, recovery words or a binary compact SeedQR.
                val input = this.captured as String
                // Format detection uses the trimmed text, while raw below is built from the
                // untrimmed input.
                val t = input.trim()
                if (t.isEmpty()) throw PrincipalKey.InvalidKey("Nothing to read.")
                val tl = t.lowercase()
                val tokens: List<String> = tl.split("\\s+".toRegex())
                // ISO-8859-1 gives one byte per character, so surrounding whitespace also counts
                // toward raw.size.
                val raw: ByteArray = input.toByteArray(Charsets.ISO_8859_1)
                // Formats are tried in order: nsec prefix, 64 hex digits, digit-only SeedQR,
                // recovery words, then binary compact SeedQR.
                val parsed: PrincipalKey.Parsed = if (tl.startsWith("nsec1")) {
                    val bech: Pair<String, ByteArray> = try {
                        Bech32.decode(tl)
                    } catch (_: Throwable) {
                        throw PrincipalKey.InvalidKey("That nsec is not valid.")
                    }
                    // Decoding must yield exactly the nsec prefix and a 32-byte payload; anything
                    // else gets the same message as a failed decode.
                    if (bech.first != "nsec" || bech.second.size != 32) {
                        throw PrincipalKey.InvalidKey("That nsec is not valid.")
                    }
                    val secBytes: ByteArray = bech.second
                    PrincipalKey.checkSecret(secBytes)
                    PrincipalKey.Parsed("nsec", secBytes)
                } else if (t.length == 64 && t.all { (it.isDigit() || it.lowercaseChar() in 'a'..'f') }) {
                    val secBytes: ByteArray = hexToBytes(tl)
                    PrincipalKey.checkSecret(secBytes)
                    PrincipalKey.Parsed("hex", secBytes)
                } else {
                    if (t.all { it.isDigit() }) {
                        if (t.length == 48 || t.length == 96) {
                            // Each group of four digits is a word index below 2048, so 48 digits
                            // give 12 words and 96 give 24; group 0003 picks words[3], while a
                            // group of 2048 or above is rejected.
                            val secBytes: ByteArray = PrincipalKey.nip06(t.chunked(4).map { g -> if (g.toInt() < 2048) PrincipalKey.words[g.toInt()] else throw PrincipalKey.InvalidKey("That SeedQR is not valid.") })
                            PrincipalKey.Parsed("seedqr", secBytes)
                        } else if (tokens.size in kotlin.collections.setOf(12, 15, 18, 21, 24) && tokens.all { tt -> tt.all { it.isLetter() } }) {
                            val secBytes: ByteArray = PrincipalKey.nip06(tokens)
                            PrincipalKey.Parsed("words", secBytes)
                        } else if (!(raw.size == 16 || raw.size == 32)) {
                            throw PrincipalKey.InvalidKey("Not a key this app understands: scan the key card's QR, or paste an nsec or the recovery words.")
                        } else {
                            // At least one character outside printable ASCII is required, so
                            // printable text of length 16 or 32 is rejected.
                            val isQrText = input.any { it < ' ' || it > '~' }
                            if (!isQrText) {
                                throw PrincipalKey.InvalidKey("Not a key this app understands: scan the key card's QR, or paste an nsec or the recovery words.")
                            } else {
                                val secBytes: ByteArray = PrincipalKey.nip06(PrincipalKey.entropyToWords(raw))
                                PrincipalKey.Parsed("compact-seedqr", secBytes)
                            }
                        }
                    } else if (tokens.size in kotlin.collections.setOf(12, 15, 18, 21, 24) && tokens.all { tt -> tt.all { it.isLetter() } }) {
                        val secBytes: ByteArray = PrincipalKey.nip06(tokens)
                        PrincipalKey.Parsed("words", secBytes)
                    } else if (!(raw.size == 16 || raw.size == 32)) {
                        throw PrincipalKey.InvalidKey("Not a key this app understands: scan the key card's QR, or paste an nsec or the recovery words.")
                    } else {
                        val isQrText = input.any { it < ' ' || it > '~' }
                        if (!isQrText) {
                            throw PrincipalKey.InvalidKey("Not a key this app understands: scan the key card's QR, or paste an nsec or the recovery words.")
                        } else {
                            val secBytes: ByteArray = PrincipalKey.nip06(PrincipalKey.entropyToWords(raw))
                            PrincipalKey.Parsed("compact-seedqr", secBytes)
                        }
                    }
                }
                // The second element is the format label set above, such as "hex" or "words".
                Pair<DeviceKey?, String>(DeviceKey(parsed.secret), parsed.source)
            }
            else -> {
                result.getOrThrow()
                // The value returned by hostSigner becomes the lambda's result.
                hostSigner(this.captured as AppHost)
            }
        }
    }
}
