/*
 * The server replacement's restore-image feed and recovery documents (stand-in for the media
 * host the app downloads them from): a signed pointer (`current.json`) and manifest per image,
 * made with a feed key this stand-in holds; the image bytes with byte ranges; the co-signature
 * once the owner has given it; the pending co-sign request and its submit; the report of the
 * image a device holds; the recovery document's files; and the health check. The feed is served
 * without a session token, as the real media host is.
 */
package net.midevio.stubs

import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.EdECPrivateKey
import java.security.interfaces.EdECPublicKey
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.midevio.kit.core.NostrEvents
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer

/** An Ed25519 key held by a stand-in: it signs, and gives its public key as the app reads it. */
class StubEd25519Key {
    private val pair = KeyPairGenerator.getInstance("Ed25519", "SunEC").generateKeyPair()

    /** The 32-byte public key: y little-endian, the parity of x in the top bit. */
    val publicRaw: ByteArray = (pair.public as EdECPublicKey).point.let { p ->
        val y = p.y.toByteArray().reversedArray()
        ByteArray(32) { if (it < y.size) y[it] else 0 }.also { if (p.isXOdd) it[31] = (it[31].toInt() or 0x80).toByte() }
    }
    val publicB64: String = Base64.getEncoder().encodeToString(publicRaw)
    val publicHex: String = publicRaw.joinToString("") { "%02x".format(it) }

    /** The private key's 32-byte seed. */
    val seed: ByteArray = (pair.private as EdECPrivateKey).bytes.get()

    fun sign(message: ByteArray): ByteArray =
        Signature.getInstance("Ed25519", "SunEC").run { initSign(pair.private); update(message); sign() }

    /** A detached signature as the feed's `.sig` files hold it: base64 text. */
    fun sigFile(message: ByteArray): ByteArray = (Base64.getEncoder().encodeToString(sign(message)) + "\n").toByteArray()
}

fun feedSha256(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

/** One published image of a feed. */
class StubImage(val version: String, val bytes: ByteArray, val arch: String) {
    val file = "seq1-restore-$version.img"
    val manifestName = "manifest-$version.json"
    val sha256 = feedSha256(bytes)
    /** The manifest's bytes, exactly as signed. */
    val manifest: ByteArray = buildJsonObject {
        put("version", version)
        put("image_file", file)
        put("image_sha256", sha256)
        put("image_bytes", bytes.size.toLong())
        put("arch", arch)
        put("complete", true)
    }.toString().toByteArray()
    /** The owner's kind-27301 co-signature of the manifest, once given. */
    @Volatile var cosign: ByteArray? = null
    val cosignName get() = "$manifestName.nostr.json"
}

/** A restore-image feed (amd64 or arm64): its images, the current one and how it serves them. */
class StubFeed(val dir: String, val arch: String, val key: StubEd25519Key) {
    val images = ConcurrentHashMap<String, StubImage>()
    @Volatile var current: StubImage? = null
    /** The next image download is cut off halfway through its body (a dropped link). */
    @Volatile var cutNext = false
    /** Image bytes are served with this byte changed (a damaged mirror), while its signatures stay. */
    @Volatile var changeByteAt: Int? = null
    /** Every image request's Range header ("" when none). */
    val ranges = CopyOnWriteArrayList<String>()

    fun publish(version: String, bytes: ByteArray): StubImage =
        StubImage(version, bytes, arch).also { images[it.version] = it; current = it }

    /** The signed pointer: the current image, and its co-signature's file once there is one. */
    fun pointer(): ByteArray {
        val img = current ?: throw Halt(404, "nothing_published")
        return buildJsonObject {
            put("version", img.version)
            put("image", img.file)
            put("manifest", img.manifestName)
            put("image_sha256", img.sha256)
            put("published_at", "2026-01-01T00:00:00Z")
            if (img.cosign != null) put("cosign", img.cosignName)
        }.toString().toByteArray()
    }

    fun serve(call: Call, name: String): MockResponse {
        if (name == "current.json") return bytes(pointer())
        if (name == "current.json.sig") return bytes(key.sigFile(pointer()))
        for (img in images.values) {
            when (name) {
                img.manifestName -> return bytes(img.manifest)
                img.manifestName + ".sig" -> return bytes(key.sigFile(img.manifest))
                img.cosignName -> return bytes(img.cosign ?: throw Halt(404, "not_cosigned"))
                img.file -> return image(call, img)
            }
        }
        throw Halt(404, "no_such_file")
    }

    private fun image(call: Call, img: StubImage): MockResponse {
        val body = img.bytes.copyOf()
        changeByteAt?.let { body[it] = (body[it].toInt() xor 0xFF).toByte() }
        val range = call.header("Range") ?: ""
        ranges.add(range)
        val from = Regex("^bytes=(\\d+)-$").find(range)?.groupValues?.get(1)?.toInt()
        val response = if (from != null && from < body.size) {
            MockResponse().setResponseCode(206)
                .addHeader("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
                .setBody(Buffer().write(body, from, body.size - from))
        } else {
            MockResponse().setResponseCode(200).setBody(Buffer().write(body))
        }
        if (cutNext) {
            cutNext = false
            response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
        }
        return response
    }

    private fun bytes(b: ByteArray) = MockResponse().setResponseCode(200).setBody(Buffer().write(b))
}

/** The feeds, the recovery documents and what devices reported. */
class RestoreFeeds {
    /** The key the feeds' pointers and manifests are signed with (the app pins its public half). */
    val key = StubEd25519Key()
    val amd64 = StubFeed("restore-image", "amd64", key)
    val arm64 = StubFeed("restore-image-arm64", "arm64", key)
    /** Files under `/dr/` other than the feeds: RECOVERY.md.age, RECOVERY.md.sig, disposability.json(.sig). */
    val files = ConcurrentHashMap<String, ByteArray>()
    /** The images' held-reports, newest last. */
    val reports = CopyOnWriteArrayList<JsonObject>()

    fun feed(dir: String): StubFeed? = listOf(amd64, arm64).firstOrNull { it.dir == dir }
}

val StubState.feeds: RestoreFeeds get() = store("restore-feeds") { RestoreFeeds() }

/** The image waiting for the owner's co-signature: the newest image of either feed without one. */
private fun RestoreFeeds.pendingCosign(): Pair<StubFeed, StubImage>? =
    listOf(amd64, arm64).firstNotNullOfOrNull { f -> f.current?.takeIf { it.cosign == null }?.let { f to it } }

/**
 * A small disk image as the restore stick carries it: a GPT whose one partition is the empty
 * SEQ1CFG block (sectors 64..71) the stick's own key is written into, then [size] bytes of data.
 */
fun stickImage(size: Int, fill: Long = 7): ByteArray {
    val img = ByteArray(size)
    val rnd = java.util.Random(fill)
    for (i in 72 * 512 until size) img[i] = rnd.nextInt(256).toByte()
    fun le(at: Int, v: Long, n: Int) { for (i in 0 until n) img[at + i] = (v shr (8 * i)).toByte() }
    "EFI PART".toByteArray().copyInto(img, 512)
    le(512 + 72, 2, 8)      // the partition entries start at LBA 2
    le(512 + 80, 1, 4)      // one entry
    le(512 + 84, 128, 4)    // of 128 bytes
    val entry = 1024
    le(entry + 32, 64, 8)   // first LBA
    le(entry + 40, 71, 8)   // last LBA
    "SEQ1CFG".toByteArray(Charsets.UTF_16LE).copyInto(img, entry + 56)
    return img
}

/** The owner's kind-27301 co-signature of [img]'s manifest. */
fun cosign(owner: net.midevio.kit.core.NostrSigner, img: StubImage): ByteArray {
    val unsigned = buildJsonObject {
        put("pubkey", owner.pubkey)
        put("created_at", System.currentTimeMillis() / 1000)
        put("kind", 27301)
        put("tags", JsonArray(listOf(
            JsonArray(listOf(kotlinx.serialization.json.JsonPrimitive("purpose"), kotlinx.serialization.json.JsonPrimitive("seq1-restore-image-cosign/1"))),
            JsonArray(listOf(kotlinx.serialization.json.JsonPrimitive("x"), kotlinx.serialization.json.JsonPrimitive(feedSha256(img.manifest)))),
        )))
        put("content", "Co-sign restore image ${img.version}")
    }.toString()
    return kotlinx.coroutines.runBlocking { owner.signEvent(unsigned) }.toByteArray()
}

/** The paper recovery sheet's key the stand-in's recovery document is sealed to (test data). */
val RECOVERY_SECRET: ByteArray = MessageDigest.getInstance("SHA-256").digest("recovery sheet stand-in".toByteArray())
val RECOVERY_IDENTITY: String = AgeWriter.identity(RECOVERY_SECRET)

/** The rebuild guide the stand-in serves, sealed to [RECOVERY_IDENTITY] and signed with the feed key. */
fun RestoreFeeds.publishGuide(text: String) {
    val plain = text.toByteArray()
    files["RECOVERY.md.age"] = AgeWriter.encrypt(RECOVERY_IDENTITY, plain)
    files["RECOVERY.md.sig"] = key.sigFile(plain)
}

/** The box's disposability report, signed with the feed key, generated [at]. */
fun RestoreFeeds.publishDisposability(at: java.time.Instant, disposable: Boolean) {
    val body = buildJsonObject {
        put("format", "seq1-box-disposability/1")
        put("host", "seq1-box")
        put("generated_at", at.toString())
        put("disposable", disposable)
        put("headline", if (disposable) "Everything can be rebuilt" else "One store is behind")
        put("checks", JsonArray(listOf(
            buildJsonObject { put("id", "stores"); put("ok", disposable); put("reason", if (disposable) "" else "the last copy is a day old") },
            buildJsonObject { put("id", "drills"); put("ok", true); put("reason", "") },
        )))
    }.toString().toByteArray()
    files["disposability.json"] = body
    files["disposability.json.sig"] = key.sigFile(body)
}

fun installRestoreFeed(s: StubServer) {
    val state = s.state
    if (state.feeds.files.isEmpty()) {
        state.feeds.publishGuide("# Rebuilding SEQ1 by hand\nGenerated 2026-01-01T00:00:00Z\n\n## 1. Get a machine\n\n```\nsudo seq1-restore --from crucial\n```\n")
        state.feeds.publishDisposability(java.time.Instant.now(), disposable = true)
    }
    // A first image on each feed, co-signed by the app's signer (the Amber stand-in's key).
    if (state.feeds.amd64.current == null) {
        state.feeds.amd64.publish("2026.01.1", stickImage(1 shl 20)).also { it.cosign = cosign(AmberStub.key, it) }
        state.feeds.arm64.publish("2026.01.1-arm64", stickImage(1 shl 19, 9)).also { it.cosign = cosign(AmberStub.key, it) }
    }

    s.route("GET", "/api/health", auth = false) { _ -> ok() }

    for (dir in listOf("restore-image", "restore-image-arm64")) {
        s.route("GET", "/dr/$dir/{file}", auth = false) { call -> state.feeds.feed(dir)!!.serve(call, call.param("file")) }
    }
    s.route("GET", "/dr/{file}", auth = false) { call ->
        val b = state.feeds.files[call.param("file")] ?: throw Halt(404, "no_such_file")
        MockResponse().setResponseCode(200).setBody(Buffer().write(b))
    }

    s.route("GET", "/api/restore-image/cosign") { _ ->
        val (feed, img) = state.feeds.pendingCosign() ?: return@route json(buildJsonObject { put("pending", JsonNull) })
        json(buildJsonObject {
            put("pending", buildJsonObject {
                put("version", img.version)
                put("arch", feed.arch)
                put("image", img.file)
                put("image_sha256", img.sha256)
                put("manifest_url", "${s.baseUrl}/dr/${feed.dir}/${img.manifestName}")
                put("manifest_sha256", feedSha256(img.manifest))
            })
        })
    }

    // The owner's co-signature: a kind-27301 event by the signed-in key whose `x` tag is the
    // pending manifest's SHA-256. It is published beside the image and named in the pointer.
    s.route("POST", "/api/restore-image/cosign") { call ->
        val event = call.json["event"] as? JsonObject ?: throw Halt(400, "missing_event")
        val (_, img) = state.feeds.pendingCosign() ?: throw Halt(409, "nothing_pending")
        if (!verifyEvent(event, 27301)) throw Halt(400, "bad_signature")
        if (event.str("pubkey") != call.pubkey) throw Halt(403, "not_your_signature")
        val tags = event["tags"] as JsonArray
        if (tag(tags, "purpose") != "seq1-restore-image-cosign/1") throw Halt(400, "wrong_purpose")
        if (tag(tags, "x") != feedSha256(img.manifest)) throw Halt(400, "wrong_manifest")
        img.cosign = event.toString().toByteArray()
        state.asked.add("POST /api/restore-image/cosign ${img.version}")
        ok()
    }

    s.route("POST", "/api/restore-image/report") { call ->
        state.feeds.reports.add(call.json)
        ok()
    }
}

/** Whether [event] is a well-formed event of [kind] whose id and signature verify. */
fun verifyEvent(event: JsonObject, kind: Int): Boolean = runCatching {
    event["kind"]!!.jsonPrimitive.longOrNull == kind.toLong() && NostrEvents.verify(
        event.str("pubkey")!!, event["created_at"]!!.jsonPrimitive.longOrNull!!, kind,
        event["tags"] as JsonArray, event.str("content") ?: "", event.str("id") ?: "", event.str("sig") ?: "",
    )
}.getOrDefault(false)

/** A JSON object from text, or null. */
fun parseObject(text: String): JsonObject? = runCatching { StubJson.parseToJsonElement(text).jsonObject }.getOrNull()
