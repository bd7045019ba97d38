package net.midevio.sessions.core

import kotlinx.serialization.json.*
import net.midevio.kit.core.NostrEvents
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.midevio.kit.core.ApiException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// The app half of box recovery: the recovery actions, composing an unsigned request for one,
// and checking what the signer returned before it is sent.
object BoxRecovery {
    data class Action(val id: String, val label: String, val says: String)

    /**
     * Ids must be unique, because action() returns only the first match.
     */
    val ACTIONS = listOf(
        Action("hw",            "HARD RESET",    "Presses the reset button: the box restarts at once. Unsaved work on it is lost."),
        Action("power",         "POWER BUTTON",  "A short press: turns a box that is off back on (a running one shuts down cleanly)."),
        Action("power_long",    "HOLD POWER",    "Holds the power button: cuts power to a box that will not respond. Press POWER BUTTON after to turn it on."),
        Action("wol",           "WAKE",          "Sends Wake-on-LAN to a box that is off."),
        Action("rescue_vkvm",   "RESCUE + SCREEN", "Boots the box into Hetzner's rescue system with a virtual screen (vKVM in Robot) and resets it."),
        Action("rescue_linux",  "RESCUE + SSH",  "Boots the box into Hetzner's rescue Linux (ssh with the box admin key) and resets it."),
        Action("rescue_cancel", "CANCEL RESCUE", "Turns rescue boot off again so the next restart boots the box normally."),
    )

    fun action(id: String) = ACTIONS.firstOrNull { it.id == id }

    // The actions that interrupt a running box.
    fun disruptive(id: String): Boolean =
        id in setOf("power", "power_long", "hw", "rescue_linux", "rescue_vkvm")

    // Checks that the signer signed exactly the request it was given, and that the signature verifies.
    fun checkSigned(signedJson: String, unsignedJson: String) {
        // This catches both unparseable text and valid JSON that is not an object.
        val signed = runCatching { json.parseToJsonElement(signedJson).jsonObject }.getOrElse {
            error("The signer returned something that is not an event.")
        }
        val unsigned = json.parseToJsonElement(unsignedJson).jsonObject
        for (field in listOf("pubkey", "created_at", "kind", "tags", "content"))
            // Every field except id and sig must match. A field absent from the signed event fails
            // unless the request also lacks it.
            check(signed[field] == unsigned[field]) { "The signer changed the request ($field). Not sent." }
        check(
            NostrEvents.verify(
                pubkey = signed["pubkey"]!!.jsonPrimitive.content,
                createdAt = signed["created_at"]!!.jsonPrimitive.longOrNull ?: -1,
                kind = 27304,
                tags = signed["tags"]!!.jsonArray,
                content = signed["content"]!!.jsonPrimitive.content,
                id = signed["id"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content ?: "",
                signature = signed["sig"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content ?: "",
            )
        ) { "The signed request does not verify. Not sent." }
    }

    fun unsignedAction(
        ownerPk: String,
        action: String,
        serverPk: String,
        challenge: String,
        now: Long,
        override: Boolean,
    ): String {
        require(action(action) != null) { "unknown action $action" }
        // Both values also end up inside the human-readable content text.
        require(Ansi.printable(serverPk) && Ansi.printable(challenge)) { "server and challenge must be printable ASCII" }
        return JsonObject(
            buildMap {
                put("pubkey", JsonPrimitive(ownerPk))
                put("created_at", JsonPrimitive(now))
                put("kind", JsonPrimitive(27304))
                put("tags", JsonArray(buildList<List<String>> {
                    add(listOf("purpose", "seq1-box-recovery/1"))
                    add(listOf("action", action))
                    add(listOf("server", serverPk))
                    add(listOf("challenge", challenge))
                    // The request expires five minutes after it was made.
                    add(listOf("expiration", (now + 300L).toString()))
                    // This tag is added only when override is set, so otherwise the tag list has
                    // five entries.
                    if (override) add(listOf("override", "healthy"))
                }.map { tag -> JsonArray(tag.map { JsonPrimitive(it) }) }))
                put("content", JsonPrimitive("Box recovery: ${action(action)?.label ?: action} on $serverPk"))
            }
        ).toString()
    }

}

/**
 * Box actions over `POST /api/box/action`.
 *
 * The body is built by the caller; this function never assembles JSON. It sends the body as
 * given and turns the relay's answer into a [BoxActionResult].
 */
/** The body of Ansi's boxAction: [SessionsApi.boxAction] on [api]. */
suspend fun boxActionRequest(api: SessionsApi, body: String, tok: String): BoxActionResult = api.boxAction(body, tok)

/**
 * POST the action [body]. [tok], when not empty, is sent as `x-session-token`.
 *
 * On a **401** this throws [ApiException]. Anything else is a typed [BoxActionResult].
 */
suspend fun SessionsApi.boxAction(body: String, tok: String): BoxActionResult = withContext(Dispatchers.IO) {
    // A copy of the shared client with a 75 s read timeout, so a slow relay answer is awaited.
    val client = (http as OkHttpClient)
        .newBuilder().readTimeout(75, TimeUnit.SECONDS).build()
    val req = Request.Builder()
        .url(baseUrl.trimEnd('/') + "/api/box/action")
        .post(body.toRequestBody("application/json".toMediaType()))
        .apply { if (tok.isNotEmpty()) header("x-session-token", tok) }
        .build()
    // `use` closes the response on every path, including the 401 throw.
    client.newCall(req).execute().use { r ->
        val code = r.code
        val raw = r.body?.string().orEmpty()
        // A body that is empty, not JSON, or not an object gives null instead of throwing, so it
        // falls through to Refused with the generic message.
        val parsed = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull()
        when {
            // Checked before the success branch, so a 401 always throws and never becomes Refused.
            code == 401 -> throw ApiException("POST /api/box/action → 401 ${raw.take(300)}", 401)
            r.isSuccessful && parsed != null && parsed["ok"]?.jsonPrimitive?.booleanOrNull == true ->
                BoxActionResult.Done(
                    dryRun = parsed["dry_run"]?.jsonPrimitive?.booleanOrNull == true,
                    calls = (parsed["calls"] as? JsonArray).orEmpty().map { e ->
                        val o = e.jsonObject
                        "${o["method"]?.jsonPrimitive?.content} ${o["path"]?.jsonPrimitive?.content}"
                    },
                    rescuePassword = parsed["rescue_password"]?.jsonPrimitive?.takeUnless { it is JsonNull }?.content,
                )
            else -> BoxActionResult.Refused(
                reason = parsed?.get("error")?.jsonPrimitive?.takeUnless { it is JsonNull }?.content
                    ?: "The relay answered HTTP $code.",
                status = code,
            )
        }
    }
}
