/*
 * Draws the rescue flow: the box recovery card, the list of servers reported through a
 * RescueRelay, and the terminal of an opened server. RescueScreen keeps its state in remembered
 * MutableStates and hands most of them to pollRescue, which runs in an effect keyed on the open
 * channel. Each listed server is checked locally against a stick certificate signed by this
 * device's identity, and only servers that pass get an OPEN action. A successful open stores a
 * host and channel pair, and RescueServer then replaces the whole list until that pair is cleared.
 * RescueTerminal renders a TerminalSession's screens off the main thread and sends keys and lines
 * through its own coroutine scope.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import net.midevio.kit.core.NostrSigner
import net.midevio.kit.core.Ed25519
import net.midevio.kit.core.hexToBytes
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.core.BoxStatus
import net.midevio.sessions.core.RescueE2e
import net.midevio.sessions.core.RescueHost
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.StickKey
import net.midevio.sessions.core.TerminalPalette
import net.midevio.sessions.core.TerminalRenderer
import net.midevio.sessions.core.TerminalSession
import net.midevio.sessions.core.stateFrames

/**
 * Shared by the empty row and the host rows so their borders have the same corner radius.
 */
internal val RescueShape = RoundedCornerShape(10.dp)
/**
 * Both row kinds use this fixed height, so the list keeps the same height when the first server
 * replaces the placeholder.
 */
private val HostRowHeight = 64.dp

/**
 * Placeholder for the server list. The caller passes rows != null, so scanning is true once a list
 * has arrived and is empty, and false before any list arrives, which shows "Looking…"; only the
 * scanning case gets the rescue-none test tag.
 */
@Composable
internal fun EmptyHostRow(scanning: Boolean) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(HostRowHeight)
            .border(1.dp, Seq1.Display.copy(alpha = 0.08f), RescueShape)
            .padding(horizontal = 12.dp)
            .let { if (scanning) it.testTag("rescue-none") else it },
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            if (scanning) {
                "None yet. A server booted from the stick appears here a few seconds after it " +
                        "reaches the network."
            } else {
                "Looking…"
            },
            color = Seq1.Display.copy(alpha = 0.45f),
            overflow = TextOverflow.Ellipsis, maxLines = 2,
            style = mono(11),
        )
    }
}

/**
 * One server row. A non-null onOpen means the stick check passed: it turns the border teal, shows
 * the verified line and adds the OPEN button, while null gives the amber unverified line and no
 * button.
 */
@Composable
private fun HostRow(row: RescueHost, nowSeconds: Long, onOpen: (() -> Unit)?) {
    val info = row.host
    Row(
        Modifier
            .fillMaxWidth()
            .height(HostRowHeight)
            .border(
                1.dp,
                if (onOpen != null) Seq1.Teal.copy(alpha = 0.35f)
                else Seq1.Display.copy(alpha = 0.12f),
                RescueShape,
            )
            .padding(start = 12.dp, top = 8.dp, end = 8.dp, bottom = 8.dp)
            .testTag("rescue-host-${row.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier.weight(1f).fillMaxSize().semantics(mergeDescendants = true) {},
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    info.hostname.ifBlank { "(no hostname)" },
                    modifier = Modifier.weight(1f),
                    color = Seq1.Display.copy(alpha = 0.9f),
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    style = mono(13, FontWeight.Bold),
                )
                // Only a pairing that is still running shows its end time.
                val grantedUntil = row.granted_until?.takeIf { granted -> granted > nowSeconds }
                when {
                    // Only the first matching badge shows: reinstall wins over unlock, unlock over
                    // a running pairing, and a pairing over the drill marker.
                    info.boot == "reinstall" -> Text(
                        "REINSTALLING",
                        modifier = Modifier.testTag("rescue-reinstalling-${row.id}"),
                        color = Seq1.Amber300,
                        style = mono(9, FontWeight.Bold, Track.widest),
                    )
                    info.boot == "unlock" -> Text(
                        "NEEDS UNLOCK",
                        modifier = Modifier.testTag("rescue-unlock-badge-${row.id}"),
                        color = Seq1.Amber300,
                        style = mono(9, FontWeight.Bold, Track.widest),
                    )
                    // granted_until is read as epoch seconds and shown as local wall time cut to
                    // minutes, so a pairing ending at 14:05:37 local time reads "PAIRED · 14:05".
                    grantedUntil != null -> Text(
                        "PAIRED · ${
                            Instant.ofEpochSecond(grantedUntil).atZone(ZoneId.systemDefault())
                                .toLocalTime().truncatedTo(ChronoUnit.MINUTES)
                        }",
                        color = Seq1.Teal,
                        style = mono(9, FontWeight.Bold, Track.widest),
                    )
                    row.drill -> Text(
                        "DRILL", color = Seq1.Lilac,
                        style = mono(9, tracking = Track.widest),
                    )
                }
            }
            Text(
                listOf(info.product, info.ips.joinToString(" "))
                    .filter { part -> part.isNotBlank() }.joinToString(" · ")
                    .ifBlank { "—" },
                color = Seq1.Display.copy(alpha = 0.6f),
                overflow = TextOverflow.Ellipsis, maxLines = 1,
                style = mono(10),
            )
            // A numeric connected_at becomes an age relative to nowSeconds, clamped at zero so a
            // future time reads "just now". Other primitive content is shown as it is unless it is
            // blank or "null", and a non-primitive value gives no label.
            val since = when (val connected = row.connected_at) {
                is JsonPrimitive -> connected.longOrNull?.let { at ->
                    val secs = (nowSeconds - at).coerceAtLeast(0L)
                    when {
                        secs < 60 -> "just now"
                        secs < 3600 -> "${secs / 60} min ago"
                        // For example 5400 seconds gives 5400 / 3600 = 1 hour and 5400 % 3600 / 60
                        // = 30, so "1 h 30 min ago"; 200000 seconds falls through to "2 days ago".
                        secs < 86_400 -> "${secs / 3600} h ${secs % 3600 / 60} min ago"
                        else -> "${secs / 86_400} days ago"
                    }
                } ?: connected.content.takeIf { s -> s.isNotBlank() && s != "null" }
                else -> null
            }
            // With no age the verified line reads "VERIFIED STICK" alone, because listOfNotNull
            // drops the null label.
            val sinceLabel = since?.let { value -> "up $value" }
            if (onOpen != null) {
                Text(
                    listOfNotNull("VERIFIED STICK", sinceLabel).joinToString(" · "),
                    modifier = Modifier.testTag("rescue-verified-${row.id}"),
                    color = Seq1.Teal,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    style = mono(10, FontWeight.Bold),
                )
            } else {
                Text(
                    "NOT VERIFIED · write the stick again from Recover",
                    modifier = Modifier.testTag("rescue-unverified-${row.id}"),
                    color = Seq1.Amber300,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    style = mono(10, FontWeight.Bold),
                )
            }
        }
        // The OPEN button exists only for verified rows, so an unverified server cannot be opened
        // from this row.
        if (onOpen != null) {
            Spacer(Modifier.width(8.dp))
            RescueButton("OPEN", "rescue-open-${row.id}", primary = true, onOpen)
        }
    }
}

/**
 * Maps the primary flag to Tone.Main, or to Tone.Plain otherwise, on the shared RecoverButton.
 */
@Composable
private fun RescueButton(label: String, tag: String, primary: Boolean, onClick: () -> Unit) =
    RecoverButton(label, tag, if (primary) Tone.Main else Tone.Plain) { onClick() }

/**
 * Reuses RecoverHeader and puts the relay state, plus the optional retry action, into its wordmark
 * area.
 */
@Composable
internal fun RescueHeader(
    title: String, backDescription: String, backTag: String,
    onBack: () -> Unit, relay: RelayState, onRetry: (() -> Unit)? = null,
) = RecoverHeader(title, backDescription, backTag, onBack) { wordmarkStage(relay, onRetry) }

/**
 * Header for server screens: being signed out shows the relay as Offline, otherwise Live, and
 * these screens never offer a retry.
 */
@Composable
fun RescueHeaderFor(title: String, signedOut: Boolean, onBack: () -> Unit) =
    RescueHeader(
        title = title, backDescription = "Back to rescue",
        backTag = "rescue-server-back", onBack = onBack,
        relay = if (signedOut) RelayState.Offline else RelayState.Live, onRetry = null,
    )

/**
 * The rescue screen: the box's recovery card, the servers booted from a rescue stick, and a
 * status line; an opened server takes over the whole screen.
 */
@Composable
fun RescueScreen(app: AppHost, wide: Boolean, onClose: () -> Unit, relay: RescueRelay) {
    val scope = rememberCoroutineScope()
    // Null means no list has arrived yet, which EmptyHostRow shows as "Looking…"; an empty list
    // means the scan found nothing.
    val hosts = remember { mutableStateOf<List<RescueHost>?>(null) }
    val listError = remember { mutableStateOf<String?>(null) }
    val signInError = remember { mutableStateOf<String?>(null) }
    val signingIn = remember { mutableStateOf(false) }
    // Set only by the OPEN action in this function. A Problem or Busy value takes priority over
    // every other message in the status line, and it stays until the next open attempt changes it.
    val step = remember { mutableStateOf<RescueStep>(RescueStep.Idle) }
    // Non-null while a server is open; the starting value comes from NoPreview.current() when that
    // returns something.
    val channel = remember {
        mutableStateOf<Pair<RescueHost, RescueE2e.Channel>?>(
            NoPreview.current()?.let { it.host to it.channel }
        )
    }
    // Epoch seconds used for ages and pairing badges; it is handed to pollRescue together with the
    // other states.
    val now = remember { mutableStateOf(System.currentTimeMillis() / 1000) }
    val boxStatus = remember { mutableStateOf<BoxStatus?>(null) }
    // Counter bumped by the box card's callback; it is passed to pollRescue so the card can ask
    // for new box data.
    val boxRefresh = remember { mutableStateOf(0) }

    // Runs in the screen's scope. signingIn stays true for the whole attempt, any earlier error is
    // cleared first, and any thrown error is turned into a message by loginMessage.
    fun signIn() {
        scope.launch {
            signingIn.value = true
            signInError.value = null
            try {
                relay.signIn()
            } catch (e: Throwable) {
                signInError.value = loginMessage(e)
            } finally {
                signingIn.value = false
            }
        }
    }

    // The relay is closed when the screen leaves composition, and this also covers the case where
    // a server view is showing.
    DisposableEffect(Unit) { onDispose { relay.close() } }

    // Signs in once when the screen first appears; later attempts come only from the header's
    // retry.
    LaunchedEffect(Unit) { signIn() }

    // Keyed on the open channel, so opening or closing a server cancels the running poll and
    // starts a new one with the same states.
    LaunchedEffect(channel.value) {
        pollRescue(relay, channel, now, signingIn, hosts, listError, signInError, boxRefresh, boxStatus)
    }
    // While a channel is open, both the system back action and the server view's own back clear
    // it, which returns to the list; the return skips all of the list UI below.
    channel.value?.let { (host, id) ->
        PlatformBackHandler { channel.value = null }
        RescueServer(app, relay, host, id, wide) { channel.value = null }
        return
    }

    // Precedence goes signing in, then a sign-in error, then a list error; with none of these the
    // relay shows as Live.
    val relayState = when {
        signingIn.value -> RelayState.SigningIn
        signInError.value != null -> RelayState.SignedOut
        listError.value != null -> RelayState.Offline
        else -> RelayState.Live
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Seq1.Stone900)
            .testTag("rescue-screen"),
    ) {
        // Remembered on scope and relay so the header gets the same retry lambda across
        // recompositions.
        val retry: () -> Unit = remember(scope, relay) {
            {
                signIn()
            }
        }
        RescueHeader("RESCUE", "Close rescue", "rescue-close", onClose, relay = relayState, onRetry = retry)

        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopCenter) {
            // On wide layouts the content is capped at 560dp and centred by the surrounding Box.
            Column(
                (if (wide) Modifier.widthIn(max = 560.dp) else Modifier)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The box section appears only after a BoxStatus has been delivered.
                val box = boxStatus.value
                if (box != null) {
                    SectionLabel("THE BOX")
                    BoxRecoveryCard(app, relay, box, now.value) { boxRefresh.value += 1 }
                    Spacer(Modifier.height(8.dp))
                }
                val rows = hosts.value
                // The count is shown only when there is at least one server.
                SectionLabel(
                    if (rows.isNullOrEmpty()) "SERVERS" else "SERVERS · ${rows.size}"
                )
                if (rows.isNullOrEmpty()) EmptyHostRow(rows != null) else rows.forEach { server ->
                    val info = server.host
                    // A null identity key makes every server unverified, because the check below
                    // returns false before parsing anything.
                    val identityPubkey = (app as SessionsApp).identityPubkey
                    // Keyed on eph, the stick data and the identity key, so the signature work
                    // reruns only when one of them changes.
                    val verified = remember(server.eph, info.stick, identityPubkey) {
                        // The stick carries a certificate signed by this device's identity that
                        // names the stick key, and the stick key's signature over the server's
                        // ephemeral key.
                        val stick = info.stick
                        if (stick == null || identityPubkey == null) {
                            false
                        } else {
                            // Any missing field hit by !!, any wrong JSON shape or any bad Base64
                            // throws inside runCatching and ends as false through getOrDefault.
                            runCatching {
                                if (identityPubkey.isBlank()) return@runCatching false
                                // The ephemeral key is trimmed and lowercased first, and the same
                                // normalized form is used in the signed message further down.
                                val eph = server.eph.trim().lowercase()
                                if (!StickKey.hex64(eph)) return@runCatching false
                                val cert = stick["cert"]!!.jsonObject
                                // The certificate must be of kind 27303 and must be signed by this
                                // device's identity, with the key compared in lowercase.
                                if (cert["kind"]!!.jsonPrimitive.longOrNull != 27303L) return@runCatching false
                                if (cert["pubkey"]!!.jsonPrimitive.content != identityPubkey.lowercase()) {
                                    return@runCatching false
                                }
                                val tags = cert["tags"]!!.jsonArray.map { tag ->
                                    tag.jsonArray.map { part -> part.jsonPrimitive.content }
                                }
                                // Exactly three tags are required, each a two-element pair, in the
                                // order purpose, stick, image, and the purpose value must be the
                                // stick format string.
                                if (tags.size != 3 || tags.any { tag -> tag.size != 2 }) return@runCatching false
                                if (tags.map { tag -> tag[0] } != listOf("purpose", "stick", "image") ||
                                    tags[0][1] != "seq1-rescue-stick/1"
                                ) {
                                    return@runCatching false
                                }
                                // The stick key is the second tag's value. It and the image value
                                // must both pass StickKey.hex64, and the whole certificate must
                                // verify as a signed event.
                                val stickKey = tags[1][1]
                                if (!StickKey.hex64(stickKey) || !StickKey.hex64(tags[2][1]) ||
                                    !StickKey.verifiesAsEvent(cert)
                                ) {
                                    return@runCatching false
                                }
                                // The stick's sig is decoded from Base64 and checked with Ed25519
                                // under the certified stick key over "seq1-rescue-stick/1|"
                                // followed by the normalized ephemeral key, which ties this
                                // server's key to a stick the device certified.
                                val sig = Base64.getDecoder().decode(stick["sig"]!!.jsonPrimitive.content.trim())
                                Ed25519.verify(
                                    hexToBytes(stickKey),
                                    "seq1-rescue-stick/1|$eph".toByteArray(Charsets.UTF_8),
                                    sig,
                                )
                            }.getOrDefault(false)
                        }
                    }
                    HostRow(
                        server, now.value,
                        onOpen = if (verified) {
                            // Remembered per server, scope, app and relay so the row gets a stable
                            // lambda while these stay the same.
                            remember(server, scope, app, relay) {
                                {
                                    scope.launch {
                                        // Busy is shown during the request. On success step goes
                                        // back to Idle and channel is set, which hands the screen
                                        // to RescueServer and restarts polling; on failure the
                                        // error message stays in the status line.
                                        step.value = RescueStep.Busy("Requesting access…")
                                        runCatching { openServerChannel(app, relay, server) }
                                            .onSuccess { opened ->
                                                step.value = RescueStep.Idle
                                                channel.value = server to opened
                                            }
                                            .onFailure { e ->
                                                step.value = RescueStep.Problem(
                                                    "Couldn't open the server: " + (e.message ?: e.toString())
                                                )
                                            }
                                    }
                                }
                            }
                        } else null,
                    )
                }

                // The minimum height keeps the list from jumping when the status text changes
                // between one and two lines.
                Box(Modifier.fillMaxWidth().heightIn(min = 32.dp), contentAlignment = Alignment.TopStart) {
                    // Status precedence: an open problem, an open in progress, a sign-in error, a
                    // list error, signing in, and finally the usage hint.
                    val (line, color, tag) = when {
                        step.value is RescueStep.Problem ->
                            Triple((step.value as RescueStep.Problem).line, Seq1.Amber300, "rescue-problem")
                        step.value is RescueStep.Busy ->
                            Triple(
                                (step.value as RescueStep.Busy).line,
                                Seq1.Display.copy(alpha = 0.7f),
                                "rescue-busy",
                            )
                        signInError.value != null ->
                            Triple(signInError.value!!, Seq1.Amber300, "rescue-signin-problem")
                        listError.value != null ->
                            Triple(listError.value!!, Seq1.Amber300, "rescue-list-problem")
                        signingIn.value ->
                            Triple(
                                "Signing in to the rescue relay…",
                                Seq1.Display.copy(alpha = 0.45f),
                                "rescue-signing-in",
                            )
                        else -> Triple(
                            "Boot the server from a stick written by Sessions; it appears here " +
                                    "within seconds. Tap OPEN.",
                            Seq1.Display.copy(alpha = 0.45f),
                            "rescue-explain",
                        )
                    }
                    Text(
                        line, modifier = Modifier.testTag(tag), color = color,
                        overflow = TextOverflow.Ellipsis, maxLines = 2,
                        style = mono(11),
                    )
                }
            }
        }
    }
}

/**
 * Terminal view of an opened rescue server: a header, the rendered screen grid, a key bar and a
 * line composer.
 */
@Composable
fun RescueTerminal(term: TerminalSession, h: RescueHost, onBack: () -> Unit) {
    // The renderer, the send error, the frame flow and the relay flag are keyed on h.id, so
    // switching to another host starts them fresh.
    val terminalRenderer = remember(h.id) { TerminalRenderer(TerminalPalette.Dark) }
    val scope = rememberCoroutineScope()
    val sendError = remember(h.id) { mutableStateOf<String?>(null) }
    // Identical screens are dropped and a slow renderer only sees the latest screen; rendering
    // runs on Dispatchers.Default, off the main thread.
    val frames = remember(h.id) {
        stateFrames(term.screens().distinctUntilChanged().conflate(), terminalRenderer)
            .flowOn(Dispatchers.Default)
    }
    val grid by frames.collectAsState(emptyList())
    val connected by term.connected.collectAsState()
    val relayLost = remember(h.id) { mutableStateOf(false) }
    // relayLost follows the inverse of connected each time connected changes; the body receives
    // the same state object.
    LaunchedEffect(connected) {
        relayLost.value = !connected
    }

    Column(
        Modifier.fillMaxSize().background(Seq1.TermBg).imePadding().testTag("rescue-terminal"),
    ) {
        // The title uses the hostname, or the host id when the hostname is blank, in upper case.
        RescueHeader(
            title = (h.host.hostname.ifBlank { h.id }).uppercase(),
            backDescription = "Back to the server",
            backTag = "rescue-terminal-back",
            onBack = onBack,
            relay = if (relayLost.value) RelayState.Offline else RelayState.Live,
            onRetry = null,
        )
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            RescueTerminalBody(
                connected = connected,
                session = term,
                grid = grid,
                sendError = sendError,
                relayLost = relayLost,
            )
        }
        // Each key press starts its own send in this composable's scope.
        KeyBar(
            remember(scope, term) {
                { key -> scope.launch { sendKey(term, key) } }
            }
        )
        // The composer gets a remembered focus action, a line sender that reports failures into
        // sendError, a per-host string built from the id, and the connected flag.
        TermComposer(
            remember { terminalFocusAction() },
            remember(scope, sendError, term) { sendLineAction(scope, term, sendError) },
            "rescue:${h.id}", connected, null,
        )
    }
}

@Composable
internal fun SectionLabel(label: String) {
    Text(
        label,
        color = Seq1.Display.copy(alpha = 0.45f),
        style = mono(10, FontWeight.Bold, Track.widest),
    )
}

/**
 * Throws IllegalStateException when the device has no identity key; otherwise it wraps that key
 * and the app in a RescueHostSigner.
 */
fun hostSigner(app: AppHost): NostrSigner {
    val identityPubkey = (app as SessionsApp).identityPubkey
        ?: throw IllegalStateException("This device holds no Nostr identity. Sign in to Sessions on it first.")
    return RescueHostSigner(identityPubkey, app)
}

/** The signer of the device's identity, as the box card asks for it. */
@JvmName("hostSignerOf")
internal fun AppHost.hostSigner(): NostrSigner = hostSigner(this)
