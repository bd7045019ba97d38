/*
 * The server replacement's rescue side (stand-in for a server that commands other machines: the
 * rescue relay with the servers booted from a rescue stick, the box's provider, and the network
 * restore). It holds the rescued hosts, the box and the rented servers as plain data, checks each
 * signed event it is handed (kind, tags, challenge, expiry and the signature, with the project's
 * NostrEvents.verify), records what it was asked in `state.asked`, and answers from its state:
 * the host list, grants (after which the host's terminal is an end-to-end sealed echo shell, served
 * by the terminal stand-in), box actions with the provider calls they stand for, the network
 * restore's inspection, job and progress, and the rebuild's progress report.
 */
package net.midevio.stubs

import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import net.midevio.kit.core.NostrSigner

private val rnd = SecureRandom()

private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

private fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

private fun now() = System.currentTimeMillis() / 1000

private fun challenge() = hex(ByteArray(8).also(rnd::nextBytes))

/** The tags of an event as lists of strings. */
private fun tagsOf(event: JsonObject): List<List<String>> =
    (event["tags"] as? JsonArray ?: throw Halt(400, "bad_event")).map { t -> t.jsonArray.map { it.jsonPrimitive.content } }

/** Checks that [event] is a signed event of [kind] by the caller, carrying [purpose], not expired. */
private fun Call.checkEvent(event: JsonObject, kind: Int, purpose: String): Map<String, String> {
    if (!verifyEvent(event, kind)) throw Halt(400, "bad_signature")
    if (event.str("pubkey") != pubkey) throw Halt(403, "not_your_key")
    val tags = tagsOf(event).associate { it[0] to (it.getOrNull(1) ?: "") }
    if (tags["purpose"] != purpose) throw Halt(400, "wrong_purpose")
    tags["expiration"]?.let { if ((it.toLongOrNull() ?: 0) < now()) throw Halt(400, "expired") }
    return tags
}

/** A server booted from a rescue stick and connected to the relay. */
class StubRescueHost(
    val id: String,
    val hostname: String,
    val product: String,
    val ips: List<String>,
    val macs: List<String>,
    val fp: String,
    var boot: String = "",
    val drill: Boolean = false,
) {
    /** The agent's ephemeral key, made on this boot. */
    val eph = StubEd25519Key()
    val connectedAt = now() - 120
    @Volatile var grantedUntil: Long? = null
    /** The stick it booted from: the owner's certificate for the stick key, and that key's signature over [eph]. */
    @Volatile var stick: JsonObject? = null

    /** The code the agent shows on the server's own screen. */
    val code: String get() {
        val d = MessageDigest.getInstance("SHA-256").digest(eph.publicRaw)
        val n = (0..3).fold(0L) { acc, i -> (acc shl 8) or (d[i].toLong() and 0xff) }
        return String.format("%06d", n % 1_000_000)
    }

    fun entry(): JsonObject = buildJsonObject {
        put("id", id)
        put("eph", eph.publicHex)
        putJsonObject("host") {
            put("fp", fp)
            put("hostname", hostname)
            put("product", product)
            putJsonArray("macs") { macs.forEach { add(JsonPrimitive(it)) } }
            putJsonArray("ips") { ips.forEach { add(JsonPrimitive(it)) } }
            put("boot", boot)
            stick?.let { put("stick", it) }
        }
        put("connected_at", connectedAt)
        put("last_seen", now())
        put("drill", drill)
        grantedUntil?.let { put("granted_until", it) }
    }

    /** Writes a stick for [owner]: a stick key, its kind-27303 certificate signed by the owner, and its signature over this boot's key. */
    fun bootFromStickOf(owner: NostrSigner, imageSha256: String) {
        val stickKey = StubEd25519Key()
        val unsigned = buildJsonObject {
            put("pubkey", owner.pubkey)
            put("created_at", now())
            put("kind", 27303)
            put("tags", buildJsonArray {
                add(buildJsonArray { add(JsonPrimitive("purpose")); add(JsonPrimitive("seq1-rescue-stick/1")) })
                add(buildJsonArray { add(JsonPrimitive("stick")); add(JsonPrimitive(stickKey.publicHex)) })
                add(buildJsonArray { add(JsonPrimitive("image")); add(JsonPrimitive(imageSha256)) })
            })
            put("content", "")
        }.toString()
        val cert = parseObject(runBlocking { owner.signEvent(unsigned) })!!
        stick = buildJsonObject {
            put("cert", cert)
            put("sig", Base64.getEncoder().encodeToString(stickKey.sign("seq1-rescue-stick/1|${eph.publicHex}".toByteArray())))
        }
    }

    /**
     * The agent's end of the channel for the grant [grantIdHex] and the app's X25519 key [appPublicHex]:
     * its send and receive keys, as the project's RescueE2e derives them on the app's side.
     */
    fun agentSeal(grantIdHex: String, appPublicHex: String): StubSeal {
        val kf = KeyFactory.getInstance("XDH", "SunEC")
        val scalar = MessageDigest.getInstance("SHA-512").digest(eph.seed).copyOf(32)
        val priv = kf.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, scalar))
        val pub = kf.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger(1, unhex(appPublicHex).reversedArray())))
        val dh = KeyAgreement.getInstance("XDH", "SunEC").run { init(priv); doPhase(pub, true); generateSecret() }
        fun hmac(key: ByteArray, data: ByteArray) = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }
        val prk = hmac(unhex(grantIdHex), dh)
        fun derive(info: String) = hmac(prk, info.toByteArray() + byteArrayOf(1))
        return StubSeal(send = derive("seq1-rescue-e2e/1 agent->app"), recv = derive("seq1-rescue-e2e/1 app->agent"))
    }
}

/** The box this relay watches, as its provider's robot sees it. */
class StubBox {
    val serverIp = "203.0.113.7"
    @Volatile var phase = "down"
    @Volatile var healthy = false
    @Volatile var challenge = challenge()
    @Volatile var mode = "live"
    @Volatile var recommended: String? = "hw"

    fun status(): JsonObject = buildJsonObject {
        put("phase", phase)
        put("server_ip", serverIp)
        put("challenge", challenge)
        put("box_looks_healthy", healthy)
        recommended?.let { put("recommended_action", it) }
        put("mode", mode)
        putJsonObject("canary") { put("ok", healthy); if (!healthy) put("down_since", now() - 900) }
        putJsonObject("heartbeat") { put("age_secs", if (healthy) 20 else 1800) }
        putJsonObject("ping") { put("ok", healthy) }
        putJsonObject("robot") { put("operating_status", "ready") }
    }
}

/** A server rented from the provider, as the network restore lists it. */
class StubRented(val ip: String, val name: String, val product: String, val dc: String, val liveBox: Boolean) {
    @Volatile var rescuePassword: String? = null
    val hostKeyFingerprint = "SHA256:" + Base64.getEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(ip.toByteArray()))
    val stickKey = StubEd25519Key()
    val disks = listOf(
        Triple("/dev/nvme0n1", 512_000_000_000L, "SAMSUNG MZVL2512HCJQ") to "S64ANS0T512",
        Triple("/dev/sda", 32_000_000_000L, "SanDisk Ultra") to "4C530001231",
    )
}

/** The rescue side's state. */
class RescueData {
    val hosts = ConcurrentHashMap<String, StubRescueHost>()
    val box = StubBox()
    @Volatile var netChallenge = challenge()
    val rented = listOf(
        StubRented("198.51.100.20", "ex44-spare", "EX44", "FSN1-DC14", false),
        StubRented("203.0.113.7", "seq1-box", "AX41", "HEL1-DC2", true),
    )
    /** The network restore's job, and how many times it was looked at (it advances as it is). */
    @Volatile var job: JsonObject? = null
    @Volatile private var polls = 0
    /** The rebuild's last progress report (`/api/restore/status`), and when it came. */
    @Volatile var restoreReport: JsonObject? = null
    @Volatile var restoreReportAt = 0L

    /** The job one step further: connecting, checking, writing (half, then all), verifying, installing (done). */
    fun advance() {
        val j = job ?: return
        if (j["finished_at"] != null) return
        polls++
        val total = j["bytes_total"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0
        val (phase, done, says) = when (polls) {
            1 -> Triple("checking", 0L, "Connected; checking the disks.")
            2 -> Triple("writing", total / 2, "Writing the image.")
            3 -> Triple("writing", total, "Image written.")
            4 -> Triple("verifying", total, "Reading the image back.")
            else -> Triple("installing", total, "Handed over to the installer.")
        }
        job = JsonObject(j + mapOf(
            "phase" to JsonPrimitive(phase),
            "bytes_done" to JsonPrimitive(done),
            "steps" to JsonArray((j["steps"] as? JsonArray).orEmpty() + buildJsonObject { put("says", says) }),
        ) + (if (phase == "installing") mapOf("finished_at" to JsonPrimitive(now())) else emptyMap()))
        if (phase == "installing") {
            restoreReport = buildJsonObject {
                put("step", "packages"); put("step_no", 4); put("steps", 11); put("status", "ok")
                put("host", j.str("host") ?: "")
            }
            restoreReportAt = now()
        }
    }
}

val StubState.rescue: RescueData get() = store("rescue") { RescueData() }

/** Seeds one rescued server booted from a stick the seed's owner wrote. */
fun StubState.seedRescueHost(owner: NostrSigner, id: String = "r-7f3a", hostname: String = "seq1-box"): StubRescueHost {
    val host = StubRescueHost(id, hostname, "AX41-NVMe", listOf("203.0.113.7"), listOf("a8:a1:59:00:00:01"), "SHA256:box-${id}")
    host.bootFromStickOf(owner, feedSha256(id.toByteArray()))
    rescue.hosts[id] = host
    return host
}

fun installRescue(s: StubServer) {
    val state = s.state
    val r = state.rescue
    // One server booted from a stick the seed's owner wrote, one from a stick the app's signer
    // (the Amber stand-in's key) wrote.
    if (r.hosts.isEmpty()) {
        state.seedRescueHost(Seed.OWNER)
        state.seedRescueHost(AmberStub.key, id = "r-2b9c", hostname = "seq1-spare")
    }

    // ---- the rescue relay -------------------------------------------------------------------

    s.route("GET", "/api/rescue/hosts") { _ ->
        json(buildJsonObject { put("hosts", JsonArray(r.hosts.values.sortedBy { it.id }.map { it.entry() })) })
    }

    // A kind-27302 grant: the agent opens only for the code on its own screen, its own key, and
    // an app key it can seal the terminal to.
    s.route("POST", "/api/rescue/grant") { call ->
        val host = r.hosts[call.json.str("host") ?: throw Halt(400, "missing_host")]
            ?: throw Halt(404, "That server is no longer connected to the relay.")
        val event = call.json["event"] as? JsonObject ?: throw Halt(400, "missing_event")
        val tags = call.checkEvent(event, 27302, "seq1-rescue-grant/1")
        state.asked.add("POST /api/rescue/grant ${host.id}")
        if (tags["eph"] != host.eph.publicHex) throw Halt(409, "That grant is for another boot of this server.")
        if (tags["host"] != host.fp) throw Halt(409, "That grant is for another server.")
        if (tags["code"] != host.code) return@route json(buildJsonObject { put("ok", false); put("reason", "The code does not match the one on the server's screen.") })
        val e2e = tags["e2e"] ?: throw Halt(400, "missing_e2e")
        if (!Regex("^[0-9a-f]{64}$").matches(e2e)) throw Halt(400, "bad_e2e")
        val until = tags["expiration"]?.toLongOrNull() ?: throw Halt(400, "missing_expiration")
        host.grantedUntil = until
        state.terminal(host.id).seal = host.agentSeal(event.str("id")!!, e2e)
        json(buildJsonObject { put("ok", true); put("expires_at", until); put("touch", false) })
    }

    // ---- the box ----------------------------------------------------------------------------

    s.route("GET", "/api/box/status") { _ -> json(r.box.status()) }

    s.route("POST", "/api/box/action") { call ->
        val box = r.box
        val event = call.json["event"] as? JsonObject ?: throw Halt(400, "missing_event")
        val tags = call.checkEvent(event, 27304, "seq1-box-recovery/1")
        val action = tags["action"] ?: throw Halt(400, "missing_action")
        if (tags["server"] != box.serverIp) throw Halt(409, "That request is for another server.")
        if (tags["challenge"] != box.challenge) throw Halt(409, "The request is stale: reload and sign again.")
        val disruptive = action in setOf("power", "power_long", "hw", "rescue_linux", "rescue_vkvm")
        if (box.healthy && disruptive && tags["override"] != "healthy") {
            return@route json(buildJsonObject { put("ok", false); put("error", "The box answers; a disruptive action needs the override.") })
        }
        val ip = box.serverIp
        val calls = when (action) {
            "hw" -> listOf("POST" to "/reset/$ip type=hw")
            "power" -> listOf("POST" to "/reset/$ip type=power")
            "power_long" -> listOf("POST" to "/reset/$ip type=power_long")
            "wol" -> listOf("POST" to "/wol/$ip")
            "rescue_linux" -> listOf("POST" to "/boot/$ip/rescue os=linux", "POST" to "/reset/$ip type=hw")
            "rescue_vkvm" -> listOf("POST" to "/boot/$ip/rescue os=vkvm", "POST" to "/reset/$ip type=hw")
            "rescue_cancel" -> listOf("DELETE" to "/boot/$ip/rescue")
            else -> throw Halt(400, "unknown_action")
        }
        val dry = box.mode == "shadow" || call.json["dry_run"]?.jsonPrimitive?.content == "true"
        if (!dry) calls.forEach { (m, p) -> state.asked.add("ROBOT $m $p") }
        box.challenge = challenge()
        if (!dry && disruptive) box.phase = "auto_pressed"
        json(buildJsonObject {
            put("ok", true)
            put("dry_run", dry)
            put("calls", buildJsonArray { calls.forEach { (m, p) -> addJsonObject { put("method", m); put("path", p) } } })
            if (action.startsWith("rescue_") && action != "rescue_cancel") put("rescue_password", "rp-" + challenge())
        })
    }

    // ---- the network restore ----------------------------------------------------------------

    s.route("GET", "/api/netrestore/status") { _ ->
        r.advance()
        json(buildJsonObject {
            put("challenge", r.netChallenge)
            put("hetzner", false)
            r.job?.let { put("job", it) }
        })
    }

    s.route("GET", "/api/netrestore/servers") { _ ->
        json(buildJsonObject {
            put("servers", buildJsonArray {
                r.rented.forEach { v -> addJsonObject { put("ip", v.ip); put("name", v.name); put("product", v.product); put("dc", v.dc); put("live_box", v.liveBox) } }
            })
        })
    }

    // Boots a rented server into the provider's rescue system and hands back its login.
    s.route("POST", "/api/netrestore/rescue") { call ->
        val event = call.json["event"] as? JsonObject ?: throw Halt(400, "missing_event")
        val tags = call.checkEvent(event, 27305, "seq1-network-restore/1")
        if (tags["step"] != "rescue") throw Halt(400, "wrong_step")
        if (tags["challenge"] != r.netChallenge) throw Halt(409, "The request is stale: reload and sign again.")
        val server = r.rented.firstOrNull { it.ip == tags["server"] } ?: throw Halt(404, "no_such_server")
        if (server.liveBox && tags["override"] != "healthy") throw Halt(409, "That is the live box: it needs the override.")
        val password = "rp-" + challenge()
        server.rescuePassword = password
        r.netChallenge = challenge()
        state.asked.add("ROBOT POST /boot/${server.ip}/rescue os=linux")
        json(buildJsonObject {
            put("host", server.ip); put("port", 22); put("user", "root"); put("rescue_password", password)
            put("next", "${server.ip} restarts into rescue.")
        })
    }

    s.route("POST", "/api/netrestore/inspect") { call ->
        val ip = call.json.str("host") ?: throw Halt(400, "missing_host")
        val server = r.rented.firstOrNull { it.ip == ip } ?: throw Halt(404, "Nothing answers at $ip.")
        if (server.rescuePassword == null || call.json.str("password") != server.rescuePassword) throw Halt(403, "The rescue login was refused.")
        state.asked.add("SSH ${call.json.str("user")}@$ip inspect")
        json(buildJsonObject {
            putJsonObject("host") { put("host", ip); put("user", call.json.str("user") ?: "root"); put("port", 22) }
            putJsonObject("host_key") { put("type", "ED25519"); put("fingerprint", server.hostKeyFingerprint) }
            putJsonObject("inspection") {
                put("arch", "x86_64"); put("uefi", true); put("hostname", "rescue")
                put("disks", buildJsonArray {
                    server.disks.forEach { (d, serial) ->
                        addJsonObject { put("path", d.first); put("bytes", d.second); put("model", d.third); put("serial", serial); put("mounted", false) }
                    }
                })
                put("stick_pub", server.stickKey.publicHex)
            }
            put("blockers", JsonArray(emptyList()))
            put("live_box", server.liveBox)
        })
    }

    // The restore itself: the signed request (kind 27305) and the owner's certificate (kind
    // 27303) for the stick key the server made, both checked against the inspection.
    s.route("POST", "/api/netrestore/start") { call ->
        val event = call.json["event"] as? JsonObject ?: throw Halt(400, "missing_event")
        val cert = call.json["stick_cert"] as? JsonObject ?: throw Halt(400, "missing_stick_cert")
        val tags = call.checkEvent(event, 27305, "seq1-network-restore/1")
        if (tags["step"] != "restore") throw Halt(400, "wrong_step")
        if (tags["challenge"] != r.netChallenge) throw Halt(409, "The request is stale: reload and sign again.")
        val server = r.rented.firstOrNull { it.ip == tags["host"] } ?: throw Halt(404, "no_such_server")
        if (call.json.str("password") != server.rescuePassword) throw Halt(403, "The rescue login was refused.")
        if (tags["hostkey"] != server.hostKeyFingerprint) throw Halt(409, "The host key is not the server's.")
        val serials = server.disks.map { it.second }
        if (tags["target"] !in serials || tags["stick"] !in serials || tags["target"] == tags["stick"]) throw Halt(400, "bad_disks")
        if (tags["stickkey"] != server.stickKey.publicHex) throw Halt(400, "wrong_stick_key")
        val certTags = call.checkEvent(cert, 27303, "seq1-rescue-stick/1")
        if (certTags["stick"] != server.stickKey.publicHex || certTags["image"] != tags["sha256"]) throw Halt(400, "bad_stick_cert")
        r.netChallenge = challenge()
        state.asked.add("RESTORE ${server.ip} target=${tags["target"]} image=${tags["image"]}")
        val job = buildJsonObject {
            put("phase", "connecting"); put("host", server.ip)
            put("bytes_total", tags["bytes"]?.toLongOrNull() ?: 0); put("bytes_done", 0)
            put("target_serial", tags["target"])
            put("steps", buildJsonArray { addJsonObject { put("says", "Restore authorised for ${server.ip}.") } })
        }
        r.job = job
        json(buildJsonObject { put("job", job) })
    }

    s.route("POST", "/api/netrestore/cancel") { call ->
        if (call.json.str("challenge") != r.netChallenge) throw Halt(409, "The request is stale: reload and try again.")
        val j = r.job ?: throw Halt(404, "no_job")
        r.job = JsonObject(j + mapOf("phase" to JsonPrimitive("cancelled"), "finished_at" to JsonPrimitive(now())))
        state.asked.add("RESTORE cancel")
        ok()
    }

    s.route("GET", "/api/restore/status") { _ ->
        val report = r.restoreReport ?: throw Halt(404, "no_report")
        json(buildJsonObject { put("status", report); put("received_at", r.restoreReportAt) })
    }
}

