package net.midevio.sessions.app.recover

import com.google.zxing.WriterException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import net.midevio.kit.core.Ed25519
import net.midevio.kit.core.NostrEvents
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.ServerConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

/**
 * The restore image as the phone reads it: the signatures, the size, and the download that
 * survives dropped connections.
 *
 * The ranged GET resumes from the bytes already on disk: a mid-stream drop reconnects with
 * `Range: bytes=n-`, and only a server that ignores the Range header (you get 200 instead of
 * 206) makes the partial file be written again from byte zero.
 *
 * The file still has to prove itself. Once complete it is hashed against the sha256 inside the
 * signed manifest, so corruption from an attacker, a dying mirror, or a flaky link is caught
 * before the image is used. The signed manifest supplies the pointer's size once it is verified.
 */
object RestoreImage {
    data class Pointer(
        val version: String,
        val image: String,
        val manifest: String,
        val sha256: String,
        val publishedAt: String,
        /** 0 until the signed manifest overwrites it. */
        val bytes: Long,
        val cosign: String?,
    )

    sealed interface Progress {
        /** Fetching the signed pointer. */
        data object Checking : Progress

        /**
         * The pull is in flight. [resumedFrom] is the bytes already on disk when this attempt
         * started. [bytesPerSec] is zero for the first half second of an attempt.
         */
        data class Downloading(val done: Long, val total: Long,
                               val bytesPerSec: Long, val resumedFrom: Long) : Progress

        /**
         * The link dropped and the next attempt starts when this ends.
         * [inSecs] is never zero.
         */
        data class Retrying(val done: Long, val total: Long,
                            val inSecs: Int, val reason: String) : Progress

        /** The bytes are complete; hashing against the signed manifest now. */
        data class Verifying(val done: Long, val total: Long) : Progress
    }

    sealed interface Outcome {
        data class Updated(val pointer: Pointer) : Outcome
        data class Unchanged(val pointer: Pointer) : Outcome
    }

    /**
     * Which machine an image is built for. Each architecture keeps its own directory, so a
     * fetch for one can never count an image held for the other as "unchanged".
     */
    enum class Arch(val dirName: String) {
        AMD64("restore-image"),
        ARM64("restore-image-arm64"),
    }

    /**
     * Only lowercase hex passes, which is why every sha256 read from JSON is lowercased before
     * this check.
     */
    private val SHA = Regex("^[0-9a-f]{64}$")
    /**
     * The first character must be a letter or digit, and no slash is allowed anywhere, so a name
     * cannot start with a dot or climb out of the feed directory. The longest accepted name is 201
     * characters.
     */
    private val SAFE_NAME = Regex("^[A-Za-z0-9][A-Za-z0-9._-]{0,200}$")
    private val json = Json { ignoreUnknownKeys = true }

    /** Attempts in a row without the partial file growing before the download gives up. */
    private const val STALL_LIMIT = 8

    /**
     * Only JSON strings count, so a number or boolean in field f returns null just as a missing
     * field does.
     */
    fun str(o: JsonObject, f: String): String? =
        o[f]?.jsonPrimitive?.takeIf { it.isString }?.content

    /**
     * The key the feed's pointer and manifests are signed with (base64 Ed25519): the pinned key,
     * or the one the setting `sessions.feedKey` names for a run against another feed.
     */
    val FEED_KEY: String get() = System.getProperty("sessions.feedKey") ?: "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM="

    /** The image this device holds for [host], checked against [key]; null when none verifies. */
    fun pointer(host: AppHost, key: String): Pointer? = held(host.storageDir, host.identityPubkey, key)

    class Unreachable(message: String) : Exception(message)

    class AwaitingCosign : Exception("Waiting for Ansel's co-signature on the new restore image.")

    /** The arm64 feed has its own base URL; every other feed is amd64. */
    fun archOf(base: String): Arch =
        if (base == "${ServerConfig.baseUrl}/dr/restore-image-arm64/") Arch.ARM64 else Arch.AMD64

    /** Whether an unfinished download with any bytes in it is on this device. */
    fun hasPartial(file: File, arch: Arch = Arch.AMD64): Boolean =
        File(File(file, arch.dirName), "partial").listFiles()?.any { it.length() > 0 } == true

    /**
     * `pubkey` is the signed-in user's own pubkey, or null/blank when not signed in (the
     * co-signature then cannot be checked and nothing is returned).
     */
    fun held(file: File,
             pubkey: String?,
             key: String = FEED_KEY,
             arch: Arch = Arch.AMD64): Pointer? =
        runCatching {
            // Any failure here, including a missing file, a bad signature or a bad co-signature,
            // makes held return null rather than throw.
            val archDir = file.resolve(arch.dirName)
            archDir.heal()
            readHeld(archDir.resolve("current"), pubkey, key, arch)
        }.getOrNull()

    // ---- fetch: read pointer.json → compare version → pull + verify + atomic publish ----

    /**
     * Any generation that may have published before: an atomic publish is one directory rename,
     * which is not interruptible, but the gap between the two renames is.
     */
    private fun File.heal() {
        val current = resolve("current"); val previous = resolve("previous")
        // Current is missing but previous exists only when a publish stopped between its two
        // renames. Moving previous back restores the last working image.
        if (!current.isDirectory && previous.isDirectory) previous.renameTo(current)
    }

    /**
     * What `verifyCached` returns: the verified pointer alongside the bytes it vouches for.
     */
    data class Cached(val pointer: Pointer, val file: File)

    /** The pointer held in [dir], checked against its signatures and its co-signature. */
    private fun readHeld(dir: File, pubkey: String?, key: String, arch: Arch): Pointer {
        val mfstBytes = dir.resolve("manifest.json").readBytes()
        val pointer = verifyManifest(
            verifyPointer(dir.resolve("pointer.json").readBytes(), dir.resolve("pointer.json.sig").readBytes(), key),
            mfstBytes, dir.resolve("manifest.json.sig").readBytes(), key, arch)
        val cosign = dir.resolve("manifest.json.nostr.json")
        if (!cosign.isFile)
            throw WriterException("The restore image on this device has no co-signature from Ansel. Connect to Wi-Fi and tap Fetch now.")
        verifyCosign(cosign.readBytes(), mfstBytes, pubkey)
        return pointer
    }

    /** Re-checks the held image against its signatures and its hash before it is used. */
    fun verifyCached(dir: File, pubkey: String?, key: String,
                     arch: Arch = Arch.AMD64,
                     onProgress: (Long) -> Unit = {}): Cached? {
        val archDir = dir.resolve(arch.dirName)
        archDir.heal()
        val current = archDir.resolve("current")
        // With no pointer.json, nothing is held, so this returns null rather than reporting
        // damage.
        if (!current.resolve("pointer.json").isFile) return null
        val refetch = "Connect to Wi-Fi and open Recover again to fetch a fresh copy."
        val pointer = try {
            readHeld(current, pubkey, key, arch)
        } catch (e: IOException) {
            // A missing or unreadable file is reported as damage rather than as a bare IOException.
            throw WriterException("The restore image on this device is damaged. $refetch")
        }
        val img = current.resolve("restore.img")
        // The size the signed manifest commits to. A file of any other length cannot bind to it.
        if (!img.isFile || img.length() != pointer.bytes)
            throw WriterException("The restore image on this device is damaged. $refetch")
        val (hash, _) = img.inputStream().use { sha256(it, pointer.bytes, onProgress) }
        if (hash != pointer.sha256) {
            throw WriterException("The restore image on this device does not match its signature. $refetch")
        }
        return Cached(pointer, img)
    }

    /**
     * @param key base64 of the pinned Ed25519 key the pointer and the manifest are signed with.
     * @param pubkey the signed-in user's pubkey; the co-signature must be authored by it.
     */
    fun refresh(file: File, http: OkHttpClient, pubkey: String?,
                base: String,
                key: String,
                onProgress: (Progress) -> Unit = {}): Outcome {
        onProgress(Progress.Checking)
        val pointerBytes = fetchSmall(base, "current.json", http)
        val pointerSig = fetchSmall(base, "current.json.sig", http)
        val pointer = verifyPointer(pointerBytes, pointerSig, key)
        val arch = archOf(base)
        // The held pointer has already passed both signatures and the co-signature. Only an
        // identical sha256 skips the download.
        held(file, pubkey, key, arch)?.let { held ->
            if (held.sha256 == pointer.sha256) return Outcome.Unchanged(held)
        }

        // Without a named co-signature the new image cannot be installed yet.
        val cosignName = pointer.cosign ?: throw AwaitingCosign()
        val mfstBytes = fetchSmall(base, pointer.manifest, http)
        val mfstSig = fetchSmall(base, pointer.manifest + ".sig", http)
        val manifest = verifyManifest(pointer, mfstBytes, mfstSig, key, arch)
        val expectedSha = manifest.sha256

        // The co-signature must be authored by the signed-in user and name this manifest's hash.
        val cosignBytes = fetchSmall(base, cosignName, http)
        verifyCosign(cosignBytes, mfstBytes, pubkey)

        val archDir = file.resolve(arch.dirName).apply { mkdirs(); heal() }
        val partDir = archDir.resolve("partial").apply { mkdirs() }
        // A partial is only resumable against the manifest it came from: sha256 is over the
        // image, so a file from an older version can never verify, however much of it is here.
        val partial = partDir.resolve("$expectedSha.img")
        // Partials named after other hashes belong to other manifests and can never verify, so
        // only the one for this hash is kept.
        partDir.listFiles().orEmpty().filter { it != partial }.forEach { it.delete() }
        download(base + manifest.image, manifest.bytes, partial, http, onProgress)

        // Progress is only reported every 250 ms, so the last chunk may not have been shown. This
        // reports the full size before verifying starts.
        onProgress(Progress.Downloading(done = manifest.bytes, total = manifest.bytes,
            bytesPerSec = 0, resumedFrom = 0))
        onProgress(Progress.Verifying(0, manifest.bytes))
        val (got, _) = partial.inputStream().use {
            sha256(it, manifest.bytes) { done -> onProgress(Progress.Verifying(done, manifest.bytes)) }
        }
        if (got != expectedSha) {
            // Bytes that do not match the signed hash can never verify; the user keeps the
            // working copy and the next pull starts from zero.
            partial.delete()
            throw WriterException(
                "The downloaded restore image does not match its signature. " +
                "Keep the copy you have; it downloads again from the start next time.")
        }

        // Verified bytes, published atomically: stage under incoming/, then rotate previous/.
        val staged = archDir.resolve("incoming").apply { deleteRecursively(); mkdirs() }
        try {
            if (!partial.renameTo(File(staged, "restore.img")))
                throw WriterException("Could not store the new restore image. Keep the copy you have.")
            File(staged, "pointer.json").writeBytes(pointerBytes)
            File(staged, "pointer.json.sig").writeBytes(pointerSig)
            File(staged, "manifest.json").writeBytes(mfstBytes)
            File(staged, "manifest.json.sig").writeBytes(mfstSig)
            File(staged, "manifest.json.nostr.json").writeBytes(cosignBytes)
            val current = archDir.resolve("current")
            val previous = archDir.resolve("previous")
            // The previous slot is cleared so that current can be moved into it.
            previous.deleteRecursively()
            if (current.isDirectory && !current.renameTo(previous))
                throw WriterException("Could not set the old restore image aside. Keep the copy you have.")
            if (!staged.renameTo(current)) {
                // Put the old one back.
                previous.renameTo(current)
                throw WriterException("Could not store the new restore image. Keep the copy you have.")
            }
            // The old copy is only needed while the renames are in progress; once current is
            // published it is dropped.
            previous.deleteRecursively()
        } finally {
            staged.deleteRecursively() // no-op once the rename moved it
        }
        return Outcome.Updated(manifest)
    }

    /** One small file from the feed, tried three times before the feed counts as unreachable. */
    internal fun fetchSmall(base: String, name: String, http: OkHttpClient): ByteArray {
        var lastErr: IOException? = null
        for (attempt in 1..3) {
            val req = Request.Builder().url(base + name).header("Cache-Control", "no-cache").build()
            try {
                http.newCall(req).execute().use { resp ->
                    if (resp.code == 404) throw Unreachable("media.norvik.example has no $name")
                    if (!resp.isSuccessful)
                        throw IOException("media.norvik.example answered ${resp.code} for $name")
                    val body = resp.body ?: throw IOException("empty answer for $name")
                    return body.bytes()
                }
            } catch (e: IOException) {
                lastErr = e
            }
            Thread.sleep(attempt * 1500L)
        }
        throw Unreachable("Could not reach media.norvik.example (${lastErr?.message ?: "no answer"}). " +
            "Check the internet connection; it will try again by itself.")
    }

    /** The verified pointer, with a size of 0 until the manifest commits to one. */
    internal fun verifyPointer(pointerBytes: ByteArray, sigBytes: ByteArray, key: String): Pointer {
        if (!sigOk(pointerBytes, sigBytes, key))
            throw WriterException("The restore image list is not signed by Norvik. Do not use it; keep the copy you have.")
        val ptr = runCatching { json.parseToJsonElement(String(pointerBytes)).jsonObject }.getOrNull()
            ?: throw WriterException("The restore image list is unreadable. Keep the copy you have.")
        val image = str(ptr, "image")
        val manifest = str(ptr, "manifest")
        val sha = str(ptr, "image_sha256")?.lowercase()
        val version = str(ptr, "version")
        if (image == null || manifest == null || sha == null || version == null)
            throw WriterException("The restore image list is incomplete. Keep the copy you have.")
        // These names are appended to the feed URL and fetched next, so they are checked here
        // rather than trusted because the pointer verified.
        val cosignName = str(ptr, "cosign")
        // Each name is appended to the feed URL and later fetched, so it must match SAFE_NAME. The
        // hash must be exactly 64 lowercase hex digits.
        if (!SAFE_NAME.matches(image) || !SAFE_NAME.matches(manifest) || !SHA.matches(sha)
            || (cosignName != null && !SAFE_NAME.matches(cosignName))) {
            throw WriterException("The restore image list names an unsafe file. Keep the copy you have.")
        }
        // 0 until the signed manifest says otherwise.
        return Pointer(version, image, manifest, sha, str(ptr, "published_at").orEmpty(), 0, cosignName)
    }

    internal fun verifyManifest(pointer: Pointer, mfstBytes: ByteArray, mfstSig: ByteArray,
                               key: String, arch: Arch): Pointer {
        if (!sigOk(mfstBytes, mfstSig, key))
            throw WriterException("The restore image description is not signed by Norvik. Keep the copy you have.")

        // pointer.version/sha256/image are held until the manifest they summarise is checked
        // against all three below.
        val m = runCatching { json.parseToJsonElement(String(mfstBytes)).jsonObject }.getOrNull()
            ?: throw WriterException("The restore image description is unreadable. Keep the copy you have.")
        // An absent or false `complete` flag marks an upload that is not finished; the
        // signature alone cannot tell.
        if (m["complete"]?.jsonPrimitive?.booleanOrNull != true)
            throw WriterException("The published restore image is not finished. Keep the copy you have.")
        // A manifest without an arch is taken as amd64.
        val built = str(m, "arch") ?: "amd64"
        // Arch.AMD64 lowercases to "amd64" and Arch.ARM64 to "arm64", matching the manifest's
        // values.
        if (built != arch.name.lowercase())
            throw WriterException("The restore image is for a different kind of machine than this feed. Keep the copy you have.")
        val mSha = str(m, "image_sha256")?.lowercase()
        // Both hashes are lowercased, so a difference only in letter case still matches.
        if (str(m, "image_file") != pointer.image || mSha != pointer.sha256
            || str(m, "version") != pointer.version)
            throw WriterException("The restore image description does not match the list. Keep the copy you have.")
        // Hard ceiling on the size: anything above 2 GiB is refused.
        val bytes = m["image_bytes"]?.jsonPrimitive?.longOrNull ?: 0L
        // 2L shl 30 is 2,147,483,648 bytes. A size of exactly that is still accepted.
        if (bytes <= 0 || bytes > 2L shl 30)
            throw WriterException("The restore image has an impossible size. Keep the copy you have.")
        return pointer.copy(bytes = bytes)
    }

    internal fun verifyCosign(bytes: ByteArray, mfstBytes: ByteArray, pubkey: String?) {
        if (pubkey.isNullOrBlank())
            throw WriterException("Sign in to Sessions once so it can check Ansel's co-signature on the restore image.")
        // The co-signature is a kind-27301 Nostr event, verified with NostrEvents.verify. Its
        // author must be the signed-in user, not a key named inside the response.
        val obj = runCatching { json.parseToJsonElement(String(bytes)).jsonObject }.getOrNull()
            ?: throw WriterException("Ansel's co-signature on the restore image is unreadable. Keep the copy you have.")
        val tags = (obj["tags"] as? JsonArray)
            ?: throw WriterException("Ansel's co-signature is incomplete. Keep the copy you have.")
        val kind = obj["kind"]?.jsonPrimitive?.longOrNull
        val createdAt = obj["created_at"]?.jsonPrimitive?.longOrNull
        val author = str(obj, "pubkey")?.lowercase()
        val id = str(obj, "id")
        val sig = str(obj, "sig")
        val content = str(obj, "content")
        // Every field that feeds the event id must be present before NostrEvents.verify is called.
        if (kind == null || kind != 27301L || createdAt == null || author == null || id == null
            || sig == null || content == null)
            throw WriterException("Ansel's co-signature is incomplete. Keep the copy you have.")

        // Both sides are lowercased, so a pubkey in mixed case still matches.
        if (author != pubkey.lowercase())
            throw WriterException("The restore image is co-signed by someone other than you. Do not use it; keep the copy you have.")
        val signed = NostrEvents.verify(author, createdAt, kind.toInt(), tags,
            content, id, sig)
        if (!signed)
            throw WriterException("Ansel's co-signature on the restore image does not verify. Do not use it; keep the copy you have.")
        if (tag(tags, "purpose") != "seq1-restore-image-cosign/1")
            throw WriterException("Ansel's co-signature is for something else. Keep the copy you have.")
        // Bound to THIS manifest, by the digest it carries rather than by a byte-equal echo.
        val mhex = MessageDigest.getInstance("SHA-256").digest(mfstBytes)
            .joinToString("") { "%02x".format(it) }
        if (tag(tags, "x")?.lowercase() != mhex)
            throw WriterException("Ansel's co-signature is for a different restore image. Keep the copy you have.")
    }

    /** The value of the first tag named [tag] that has one. */
    private fun tag(tags: JsonArray, tag: String): String? =
        tags.mapNotNull { el -> (el as? JsonArray)?.map { it.jsonPrimitive.content } }
            .firstOrNull { it.size >= 2 && it[0] == tag }
            ?.get(1)

    // ---- the pull itself: ranged, resumable, watched ----

    /**
     * Pull [url] to [part] until it holds [bytes] bytes, resuming across drops for as long as
     * it keeps growing. Progress comes back every 250 ms with the rate already computed.
     *
     * A socket that dies [STALL_LIMIT] times without [part] growing once gives up: that is a
     * dead route rather than a bad moment. A response that ends without adding a byte gives up
     * at once.
     */
    private fun download(url: String, bytes: Long, part: File, http: OkHttpClient,
                         progress: (Progress) -> Unit) {
        // The 45 s read timeout catches a connection that has gone silent. A callTimeout of 0
        // removes the overall limit, so a pull of up to 2 GiB is never cut off for taking long.
        val client = http.newBuilder()
            .readTimeout(45, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .build()
        // A partial longer than the signed size can never verify, so the pull starts again from
        // zero.
        if (part.length() > bytes) part.delete()
        var stalls = 0
        var lastErr: Throwable? = null
        while (part.length() < bytes) {
            val resumedFrom = part.length()
            val req = Request.Builder().url(url).apply {
                // The first attempt, with nothing on disk, asks for the whole file.
                if (resumedFrom > 0) header("Range", "bytes=$resumedFrom-")
            }.build()
            try {
                client.newCall(req).execute().use { resp ->
                    val append = when {
                        // Resumed, and the server means it: the new bytes append to what is held.
                        resp.code == 206 && resp.header("Content-Range")
                            ?.startsWith("bytes $resumedFrom-") == true -> true
                        // Nothing past what is held; the check after the response decides.
                        resp.code == 416 && resumedFrom > 0 -> return@use
                        // The whole thing again, because the server did not do ranges: the
                        // partial is written again from the start.
                        resp.code == 200 -> false
                        // Unreachable is not an IOException, so it leaves the loop instead of
                        // being retried.
                        resp.code == 404 -> throw Unreachable(
                            "The restore image is no longer on media.norvik.example. " +
                            "Tap Fetch now again in a few minutes.")
                        else -> throw IOException("media.norvik.example answered ${resp.code}")
                    }
                    val body = resp.body ?: throw IOException("empty image")
                    // With a 200, FileOutputStream(part, false) truncates the partial and counting
                    // restarts at 0.
                    val start = if (append) resumedFrom else 0L
                    val startedAt = System.nanoTime()
                    var lastAt = 0L
                    FileOutputStream(part, append).use { out ->
                        body.source().inputStream().use { src ->
                            val buf = ByteArray(64 * 1024)
                            var done = start
                            while (true) {
                                val n = src.read(buf)
                                if (n < 0) break
                                done += n
                                // More than the signed size can never verify.
                                if (done > bytes) {
                                    out.close(); part.delete()
                                    throw WriterException(
                                        "The downloaded restore image is larger than its signed size. " +
                                        "Keep the copy you have; it downloads again from the start next time.")
                                }
                                out.write(buf, 0, n)
                                val now = System.nanoTime()
                                if (now - lastAt > 250_000_000L) {
                                    lastAt = now
                                    val secs = (now - startedAt) / 1e9
                                    // The rate counts only bytes from this attempt. For example,
                                    // 10,000,000 bytes in 2 s gives 5,000,000 bytes per second;
                                    // before 0.5 s the rate stays 0.
                                    val rate = if (secs > 0.5) ((done - start) / secs).toLong() else 0L
                                    progress(Progress.Downloading(
                                        done, bytes, rate, if (append) resumedFrom else 0))
                                }
                            }
                            // The sync forces the written bytes to the device, so part.length() on
                            // the next attempt or run reflects data that is actually stored.
                            out.flush()
                            out.fd.sync()
                        }
                    }
                }
                // A response that added nothing, such as a 416, ends the pull at once instead of
                // counting as a stall.
                if (part.length() == resumedFrom && part.length() < bytes)
                    throw Unreachable(
                        "media.norvik.example sent no more of the image. " +
                        "${part.length() / 1_000_000} MB are kept; it resumes next time.")
                continue
            } catch (e: IOException) {
                lastErr = e
            }
            // Any growth in this attempt resets the count, so only consecutive attempts that added
            // nothing add up to STALL_LIMIT.
            if (part.length() > resumedFrom) stalls = 0 else stalls++
            if (stalls >= STALL_LIMIT)
                throw Unreachable(
                    "The download keeps failing (${lastErr?.message}). " +
                    "${part.length() / 1_000_000} MB are kept; it resumes from there next time.")
            // 2 shl stalls gives 2, 4, 8, 16, 32, then 64 from 5 stalls on, capped at 60. Right
            // after a reset the wait is 2 s, so inSecs is never zero.
            val wait = minOf(60, 2 shl minOf(stalls, 5)).coerceAtLeast(2)
            progress(Progress.Retrying(part.length(), bytes, wait,
                lastErr?.message ?: "connection dropped"))
            Thread.sleep(wait * 1000L)
        }
    }

    /**
     * The lowercase hex SHA-256 of [input] and the number of bytes read; more than
     * [expectedSize] bytes are refused.
     */
    private fun sha256(input: FileInputStream, expectedSize: Long, progress: (Long) -> Unit): Pair<String, Long> {
        val digest = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        var done = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            done += n
            // Growth past the signed size is refused during hashing as well as during download.
            if (done > expectedSize) throw WriterException("The restore image is larger than its signed size.")
            digest.update(buf, 0, n)
            progress(done)
        }
        return digest.digest().joinToString("") { "%02x".format(it) } to done
    }

    /**
     * A 64-character hash shortens to its first 8 and last 8 characters around an ellipsis.
     */
    fun shortHash(hex: String): String =
        if (hex.length < 16) hex else hex.take(8) + "…" + hex.takeLast(8)

    /**
     * Any failure to decode the key or the signature counts as "not signed" rather than an error.
     */
    private fun sigOk(payload: ByteArray, sigBytes: ByteArray, pinnedPubkeyB64: String): Boolean = runCatching {
        val pubkey = Base64.getDecoder().decode(pinnedPubkeyB64)
        // The signature file is trimmed, so a trailing newline does not break base64 decoding.
        val sig = Base64.getDecoder().decode(String(sigBytes, Charsets.US_ASCII).trim()) // the .sig file is base64 text
        Ed25519.verify(pubkey, payload, sig)
    }.getOrDefault(false)
}
