/*
 * Holds ten unrelated callbacks in one function object: invoke picks a behaviour by classId and
 * casts the four captured values to the types that branch needs. The branches rename a session,
 * open an age file with a YubiKey PIV key, upload picked files, paint the launch button's flame,
 * set the new-chat button's accessibility text and actions, fill two lazy lists, send terminal
 * input, and process incoming terminal frames. Several branches write Compose MutableState or
 * snapshot maps that the UI reads. The frame branch shares the session's sealed-channel counter
 * and the last full screen text, kept in linePool.delegate, across calls.
 */
package net.midevio.sessions.app.ui

import android.net.Uri
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.work.impl.`WorkerWrapperKt$awaitWithin$2$1`
import java.math.BigInteger
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Base64
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import net.midevio.kit.core.Age
import net.midevio.kit.core.PivP256
import net.midevio.kit.ui.`BrandingKt$$ExternalSyntheticLambda3`
import net.midevio.kit.ui.`QrCodeKt$$ExternalSyntheticLambda0`
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.`AndroidYubiKey$open$2$1$1$1$1`
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.sign.YubiKeyOpener
import net.midevio.sessions.app.sign.YubiKeySigner
import net.midevio.sessions.app.voice.PrincipalVoice
import net.midevio.sessions.core.`ChatLog$$ExternalSyntheticLambda0`
import net.midevio.sessions.core.DiskUnlockRequest
import net.midevio.sessions.core.Piv
import net.midevio.sessions.core.PrincipalApi
import net.midevio.sessions.core.QueuePool
import net.midevio.sessions.core.QueueTask
import net.midevio.sessions.core.RescueE2e
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.TerminalSession
import net.midevio.sessions.core.json
import okhttp3.ConnectionPool
import okhttp3.Headers

/**
 * The meaning of first to fourth depends on classId, so each constructor must place the values in
 * the slots its branch casts them from; a wrong order fails with a ClassCastException only when
 * invoked.
 */
class ChatViewLambda8(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val classId: Int,
) : Function1<Any?, Any?> {

    /**
     * Builds classId 5, reordering arguments so the format is first, the API second, the entry
     * list third and the callback fourth.
     */
    constructor(state: MutableState<*>, format: SimpleDateFormat, api: PrincipalApi, function: Function0<*>) :
        this(format, api, state, function, 5)

    /**
     * Builds classId 8; the state and session swap places, because branch 8 reads the session from
     * fourth and the state from third.
     */
    constructor(freeze: SelectionFreeze, scope: CoroutineScope, session: TerminalSession, state: MutableState<*>) :
        this(freeze, scope, state, session, 8)

    /**
     * Builds classId 4: state becomes the busy flag (third), state1 the new-chat trigger (fourth)
     * and state2 the dictation trigger (second).
     */
    constructor(
        phase: PrincipalVoice.Phase?,
        state: MutableState<*>,
        state1: MutableState<*>,
        state2: MutableState<*>,
    ) : this(phase, state2, state, state1, 4)

    /**
     * Only branch 1 returns a value, the opened file; every other branch falls through to return
     * Unit.
     */
    override fun invoke(p1: Any?): Any? {
        when (classId) {
            0 -> {
                val api = first as SessionsViewModel
                val id = second as String
                val draft = third as State<String>
                val editing = fourth as MutableState<Boolean>
                // Saves the draft under the given id, then leaves edit mode, so the editor closes
                // only after the rename call returns.
                api.rename(id, draft.value)
                editing.value = false
            }
            1 -> { // Opens an age file whose key sits in a YubiKey PIV slot
                val pin0 = first as CharArray
                val onTouch = second as (YubiKeySigner.Step) -> Unit
                val stanza = third as List<Age.Stanza>
                val secret = fourth as ByteArray
                val reader = Headers.Builder(p1 as `AndroidYubiKey$open$2$1$1$1$1`)
                reader.select()
                val serial = reader.serial()
                // Tries slots in Piv.preferredSlots order and keeps the first slot whose public
                // key matches one of the file's stanzas; empty slots are skipped, and if none
                // match, the error names the card's serial.
                val key = Piv.preferredSlots.firstNotNullOfOrNull { slot ->
                    val k = reader.slotKey(slot) ?: return@firstNotNullOfOrNull null
                    if (PivP256.stanzaFor(stanza, k.publicKey) != null) k else null
                } ?: error("This YubiKey ($serial) does not hold the key this file is locked to.")
                // The PIN is checked only after a matching slot is found, so a card that does not
                // hold the key fails before the PIN is used.
                reader.verifyPin(pin0)
                // Tells the UI to ask for a touch before the key agreement that needs it.
                onTouch(YubiKeySigner.Step.Touch)
                val ecdh = `BrandingKt$$ExternalSyntheticLambda3`(7, reader, key)
                val match = PivP256.stanzaFor(stanza, key.publicKey)
                val fileKey: ByteArray? = if (match == null) null else {
                    val share = runCatching { PivP256.dec.decode(match.args[1]) }.getOrNull()
                        ?.takeIf { it.size == 33 }
                        ?: throw Age.AgeException("damaged piv-p256 stanza")
                    // The wrapped file key must be exactly 32 bytes and the ephemeral share
                    // exactly 33, otherwise the stanza is rejected as damaged.
                    if (match.body.size != 32) throw Age.AgeException("damaged piv-p256 stanza")
                    if (share.size != 33 || (share[0] != 2.toByte() && share[0] != 3.toByte())) {
                        throw IllegalArgumentException("a compressed P-256 point is 33 bytes starting 02 or 03")
                    }
                    // Decompress the ephemeral point from y^2 = x^3 - 3x + b (mod p)
                    val p = PivP256.P
                    val x = BigInteger(1, share.copyOfRange(1, 33))
                    require(x < p) { "not a P-256 point" }
                    val rhs = x.pow(3).subtract(x.multiply(BigInteger.valueOf(3L))).add(PivP256.B).mod(p)
                    // Because p ≡ 3 (mod 4), raising rhs to (p+1)/4 gives a square root when one
                    // exists; the next line rejects any x whose rhs has no root.
                    var y = rhs.modPow(p.add(BigInteger.ONE).shiftRight(2), p)
                    require(y.multiply(y).mod(p) == rhs) { "not a P-256 point" }
                    // Picks the root whose parity matches the prefix: with prefix 02 and an odd
                    // computed y, y becomes p − y, which is even because p is odd.
                    if (y.testBit(0) != (share[0] == 3.toByte())) y = p.subtract(y)
                    val xBytes = x.toByteArray()
                    // Builds the uncompressed 65-byte point 04‖x‖y; toByteArray can give 33 bytes
                    // with a leading sign byte (kept as the last 32) or fewer than 32 (left-padded
                    // with zeros).
                    val head = byteArrayOf(4) +
                        (if (xBytes.size >= 32) xBytes.copyOfRange(xBytes.size - 32, xBytes.size)
                        else ByteArray(32 - xBytes.size) + xBytes)
                    val yBytes = y.toByteArray()
                    val shared = ecdh.invoke(
                        head + (if (yBytes.size >= 32) yBytes.copyOfRange(yBytes.size - 32, yBytes.size)
                        else ByteArray(32 - yBytes.size) + yBytes)
                    ) as ByteArray
                    // A secret of any other length from the card aborts here, before any key
                    // derivation.
                    if (shared.size != 32) {
                        throw Age.AgeException("the YubiKey returned a ${shared.size}-byte secret, not 32")
                    }
                    // Derives the wrap key from the shared secret, the ephemeral share and the
                    // card's compressed public key, then wipes the shared secret at once.
                    val wrapKey = Age.hkdf(shared, share + PivP256.compress(key.publicKey), "")
                    shared.fill(0)
                    try {
                        // Decrypts the 32-byte body into the file key; the finally block wipes the
                        // wrap key even if decryption throws.
                        Age.chachaPoly(wrapKey, ByteArray(12), match.body)
                    } finally {
                        wrapKey.fill(0)
                    }
                }
                if (fileKey == null) error("This YubiKey does not hold the key this file is locked to.")
                val decrypted = try {
                    // Decrypts the whole file with the recovered key; an age failure becomes a
                    // user-facing error, and the file key is wiped on every path.
                    Age.decryptWith(secret, `QrCodeKt$$ExternalSyntheticLambda0`(9, fileKey))
                } catch (e: Age.AgeException) {
                    error("The YubiKey answered but the file would not open: ${e.message}")
                } finally {
                    fileKey.fill(0)
                }
                return YubiKeyOpener.Opened(serial, decrypted)
            }
            2 -> {
                val m = first as SessionsApi?
                val scope = second as CoroutineScope
                val uploading = third as MutableState<Boolean>
                val pending = fourth as MutableState<List<Uri>>
                val uris = p1 as List<Uri>
                // Nothing starts without an API, with an empty list, or while an upload runs; the
                // flag is set before launching, so a second call during the upload is ignored.
                if (m != null && uris.isNotEmpty() && !uploading.value) {
                    uploading.value = true
                    // Uploads the files one after another, then clears the pending list and the
                    // flag together once all have finished.
                    scope.launch { for (uri in uris) uploadUri(m, uri) { _ -> }; pending.value = emptyList(); uploading.value = false }
                }
            }
            3 -> { // LaunchFab flame paint
                val st = first as State<Float>
                val fadeA = second as State<Float>
                val fadeB = third as State<Float>
                val core = fourth as State<Float>
                val d = p1 as DrawScope
                with(d) {
                    // Scales the 24-unit icon to 20dp; at density 2 that is 40/24 ≈ 1.667.
                    val s = 20.dp.toPx() / 24f
                    val g = st.value
                    val exhaust = 0.3.dp.toPx() * g
                    val inset = 10.dp.toPx()
                    val cx = center.x - inset
                    val cy = center.y - inset
                    // Shifts the icon by equal amounts up and to the right. At density 2 with g =
                    // 1, exhaust is 0.6px and each axis moves about 0.42px.
                    val rotate = exhaust * 0.7071f; val tx = cx + rotate; val ty = cy - rotate
                    withTransform({ translate(tx, ty); scale(s, s, Offset.Zero) }) {
                        drawPath(RocketBody, Seq1.Teal, style = Fill)
                        val a = fadeA.value; val b = fadeB.value; val c = core.value
                        // The plume length grows with both fades. With a = b = 0 it is 0.85 × 5.66
                        // × 2.5 ≈ 12.03; with a = b = 1 it is 1.65 × 14.15 ≈ 23.35.
                        val plumePx = (b * 0.25f + (0.55f * a + 0.85f)) * 5.66f * 2.5f
                        // Both flame outlines go into one even-odd path, so where the smaller lies
                        // inside the larger, it is left unfilled.
                        val inner = Path().apply { fillType = PathFillType.EvenOdd }
                        flamePath(inner, b * 0.18f + 3.0f, plumePx, 0.5f * c)
                        flamePath(inner, a * 0.1f + 1.0f, plumePx * 0.42f, c * 0.25f)
                        drawPath(inner, Seq1.Teal, style = Fill)
                    }
                }
            }
            4 -> {
                val phase = first as PrincipalVoice.Phase?
                val busy = third as MutableState<Boolean>
                val onNew = fourth as MutableState<Unit?>
                val onDict = second as MutableState<Unit?>
                val c = p1 as SemanticsConfiguration
                // With no voice phase, the text depends on whether a chat is already starting; any
                // other phase throws.
                val what = when (phase) {
                    PrincipalVoice.Phase.Listening ->
                        "Listening\u2026 let go to send."
                    PrincipalVoice.Phase.Transcribing ->
                        "Writing down what you said\u2026"
                    null ->
                        if (busy.value) "Starting your chat\u2026" else "Start a new chat. Hold to say it instead."
                    else ->
                        throw NoWhenBranchMatchedException()
                }
                c.contentDescription = what
                // Each action only sets its trigger state to Unit for observers to act on, and
                // returns true to report the action as handled.
                c.set(SemanticsActions.OnClick, AccessibilityAction("Start a new chat") { onNew.value = Unit; true })
                c.set(SemanticsActions.OnLongClick, AccessibilityAction("Say a message") { onDict.value = Unit; true })
            }
            5 -> {
                val format = first as SimpleDateFormat
                val api = second as PrincipalApi
                val entries = third as State<List<Any?>>
                val callback = fourth as () -> Unit
                val p = p1 as LazyListIntervalContent
                // Reads the list once, so the count, keys, content types and item content all see
                // the same snapshot.
                val current = entries.value
                val keyOf = `ListPaneKt$$ExternalSyntheticLambda2`(18)
                p.items(
                    current.size,
                    `WorkerWrapperKt$awaitWithin$2$1`(21, keyOf, current),
                    `QueuesScreenKt$poolTasks$$inlined$items$default$3`(5, current),
                    ComposableLambdaImpl(
                        -632812321,
                        true,
                        `ChatViewKt$ChatBody$lambda$50$1$0$1$0$0$0$$inlined$items$default$4`(
                            current, format, api, callback, 2
                        ),
                    ),
                )
            }
            6 -> {
                val pool = first as QueuePool
                val tasks = second as List<QueueTask>
                val now = third as Instant
                val lastError = fourth as SnapshotStateMap<String, String>
                val l = p1 as LazyListIntervalContent
                // Only tasks whose pool equals this pool's are shown under it.
                l.poolTasks(pool.pool, tasks.filter { it.pool == pool.pool }, now, lastError)
            }
            7 -> {
                val api = first as SessionsViewModel
                val s = second as SessionEntry
                val draft = third as MutableState<String>
                val editing = fourth as MutableState<Boolean>
                // Same as branch 0, but the name comes from the session entry.
                api.rename(s.name, draft.value)
                editing.value = false
            }
            8 -> {
                val frozen = first as SelectionFreeze
                val scope = second as CoroutineScope
                val session = fourth as TerminalSession
                val state = third as MutableState<*>
                val text = p1 as String
                // Unfreezes the selection before the text is sent, so the terminal view can update
                // again.
                frozen.setFrozen(false)
                scope.launch { session.sayTerminal(text, state) }
            }
            else -> {
                val producer = first as ProducerScope<String>
                val session = second as TerminalSession
                val linePool = third as ConnectionPool
                val attempts = fourth as Ref.IntRef
                val data = p1 as String
                // A frame that is not a JSON object yields null, and nothing below acts on it.
                val raw = runCatching { json.parseToJsonElement(data).jsonObject }.getOrNull()
                val sealed = session.sealed
                // On a sealed channel only frames that decrypt with a newer counter are accepted
                val msg: JsonObject? = if (sealed == null) raw else if (raw == null) null else {
                    // Locking on the sealed state makes the counter check and update atomic across
                    // frames. With recvN = 5, a frame numbered 5 is dropped; 7 is accepted and
                    // sets recvN to 7, after which 6 is dropped.
                    val opened: ByteArray? = synchronized(sealed) {
                        if (raw["type"]?.jsonPrimitive?.contentOrNull != "sealed") return@synchronized null
                        val n = raw[""]?.jsonPrimitive?.longOrNull ?: return@synchronized null
                        if (n <= sealed.recvN) return@synchronized null
                        val box = raw[""]?.jsonPrimitive?.contentOrNull ?: return@synchronized null
                        val boxBytes = runCatching { Base64.getDecoder().decode(box) }.getOrNull()
                            ?: return@synchronized null
                        val plain = runCatching { RescueE2e.Channel.cipher(2, n, sealed.recv).doFinal(boxBytes) }
                            .getOrNull() ?: return@synchronized null
                        // The counter advances only after decryption succeeds, so a forged frame
                        // cannot raise it.
                        sealed.recvN = n
                        plain
                    }
                    if (opened != null) {
                        runCatching { json.parseToJsonElement(String(opened, Charsets.UTF_8)).jsonObject }.getOrNull()
                    } else null
                }
                val type = msg?.get("type")?.jsonPrimitive?.content
                // Unlock requests are honoured only on a sealed session.
                if (session.sealed != null && msg != null && type == "unlock_request") {
                    val request: DiskUnlockRequest? = run {
                        if (msg["type"]?.jsonPrimitive?.contentOrNull != "unlock_request") return@run null
                        val encoded = msg["sealed"]?.jsonPrimitive?.contentOrNull
                        val blob = if (encoded != null) {
                            runCatching { Base64.getDecoder().decode(encoded) }.getOrNull() ?: return@run null
                        } else null
                        // A blob, if present, must start with the 21-byte age header text, or the
                        // request is ignored.
                        if (blob != null &&
                            !String(blob, 0, min(blob.size, 21), Charsets.US_ASCII).startsWith("age-encryption.org/v1")
                        ) return@run null
                        // A missing hostname or device becomes empty text, and each is capped at
                        // 253 and 128 characters.
                        val host = (msg["hostname"]?.jsonPrimitive?.contentOrNull ?: "").take(253)
                        val device = (msg["device"]?.jsonPrimitive?.contentOrNull ?: "").take(128)
                        DiskUnlockRequest(host, device, blob)
                    }
                    if (request != null) {
                        session._unlock.value = request
                    }
                }
                val snap = msg?.get("data")?.jsonPrimitive?.content
                var cleartext: String? = null
                if (msg != null && snap != null) when (type) {
                    "init", "snapshot" -> {
                        cleartext = String(Base64.getDecoder().decode(snap), Charsets.UTF_8); linePool.delegate = cleartext
                    }
                    "patch" -> {
                        val left = msg["drop"]?.jsonPrimitive?.int ?: -1
                        val keep = msg["keep"]?.jsonPrimitive?.int ?: -1
                        val right = msg[""]?.jsonPrimitive?.int ?: -1
                        val fresh = String(Base64.getDecoder().decode(snap), Charsets.UTF_8)
                        val expect = msg["hash"]?.jsonPrimitive?.content
                        val previous = linePool.delegate as String?
                        // Keep a slice of the previous text, append the new lines and check the hash if one came
                        val tailLines: String? = if (previous == null) null else {
                            val lines = previous.split(*charArrayOf())
                            // A missing field (read as −1) or a range past the end of the stored
                            // text rejects the patch.
                            if (left < 0 || keep < 0 || right < 0 || left + keep > lines.size) { null } else {
                                val ll = if (right == 0) emptyList() else fresh.split(*charArrayOf())
                                // The patch is rejected if the new text's line count differs from
                                // right; with right 0, nothing is appended.
                                if (ll.size != right) { null } else {
                                    val joined = (lines.subList(left, left + keep) + ll).joinToString("\n")
                                    // Without a hash, the joined text is accepted; with one, it
                                    // must equal the digest of the joined text, and only then is
                                    // it stored.
                                    if (expect == null ||
                                        MessageDigest.getInstance("").digest(joined.toByteArray(Charsets.UTF_8))
                                            .joinToString(transform = `ChatLog$$ExternalSyntheticLambda0`(19)) == expect
                                    ) {
                                        linePool.delegate = joined
                                        joined
                                    } else null
                                }
                            }
                        }
                        // Any rejected patch closes the socket with code 1000 and reason "resync",
                        // rather than showing text that may be wrong.
                        if (tailLines == null) {
                            session.socket.get()?.close(1000, "resync")
                        } else {
                            cleartext = tailLines
                        }
                    }
                }
                if (cleartext != null) {
                    // Any text accepted from the server resets the attempt counter before the text
                    // is offered to the consumer; trySend does not wait if the consumer cannot
                    // take it.
                    attempts.element = 0
                    producer.trySend(cleartext)
                }
            }
        }
        return Unit
    }
}
