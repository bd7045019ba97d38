/*
 * Keeps at most one open "view as" session on another account in the ViewAs singleton, and
 * provides the Compose pieces used around sessions, recordings, recovery and people. ViewAs.state
 * is the shared source of truth. open fills it from the server's answer, act stamps the acting
 * window onto it, and back or clear empty it and bump epoch, while api and auth read it to choose
 * which token signs a call. The session row cells all lay out through Cell, each adding its own
 * state (hold-to-close, dictation phase, copied flag). RecordingsScreen owns a single audio
 * player, the id of the open clip and a map of resume positions that every clip card's callbacks
 * read and write.
 */
package net.midevio.sessions.app.ui

import android.media.MediaPlayer
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import net.midevio.kit.ui.R4
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.warmBreathe
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.CloseStage
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.recover.YubiKeyUnlock
import net.midevio.sessions.app.recover.unlockWithPaper
import net.midevio.sessions.app.voice.AndroidAudioPlayer
import net.midevio.sessions.app.voice.DictatePhase
import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.app.voice.Recorder
import net.midevio.sessions.app.voice.Recordings
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.RestoreProgress
import net.midevio.sessions.core.RestoreProgressText
import net.midevio.sessions.core.ServerConfig
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.StickKey
import net.midevio.sessions.core.TerminalSession
import net.midevio.sessions.core.viewAsAct
import net.midevio.sessions.core.viewAsEnd
import net.midevio.sessions.core.viewAsStart

/**
 * "View as": opens a view of another account, lets the owner act in it, and
 * ends it again.
 *
 * This object holds the one view that is open.
 */
object ViewAs {

    /** The view that is open, or null. */
    val state = MutableStateFlow<Active?>(null)

    /** Bumped each time a view is ended. */
    val epoch = MutableStateFlow(0)

    /**
     * Banner colours: support purple, preview amber, acting red. [ACTING] is
     * never held in state; it follows [Active.actUntil] at the moment of asking.
     */
    val SUPPORT = Color(0xFFA78BFA)
    val PREVIEW = Color(0xFFFBBF24)
    val ACTING = Color(0xFFF87171)

    /**
     * expiresAt is 0 when the answer carries no parsable expires_at. actUntil starts at 0 and is
     * set only by act. For any positive now, an actUntil of 0 never selects ACTING.
     */
    data class Active(
        val expiresAt: Long,
        val actUntil: Long,
        val viewId: String,
        val token: String,
        val mode: String,
        val label: String,
        val initials: String,
    ) {
        /**
         * The acting colour while [actUntil] is later than [now], then the
         * mode's own colour.
         */
        fun colour(now: Long): Color = when {
            // The comparison is strict: with actUntil 1000, a now of 999 gives ACTING, while a now
            // of 1000 already falls through to the mode colour.
            actUntil > now -> ACTING
            // Only the exact mode "support" is purple. "preview" and any other or unknown mode
            // string get PREVIEW.
            mode == "support" -> SUPPORT
            else -> PREVIEW
        }
    }

    // A client that signs every call with the app's own session token.
    private fun ownerApi(host: AppHost) = SessionsApi(
        ServerConfig.baseUrl,
        (host as SessionsApp).http,
    ) {
        // The token is read inside the lambda, so it reflects host.token() each time the client
        // invokes it rather than being fixed when the client is built. The cast throws
        // ClassCastException if host is not a SessionsApp.
        host.token().token
    }

    /** The app's own session token, for clients that must act as the owner whatever view is open. */
    fun owner(host: AppHost): suspend () -> String? = { (host as SessionsApp).token().token }

    /** The open view's token while a view is open, else the owner's. */
    fun auth(host: AppHost): suspend () -> String? = { state.value?.token ?: owner(host)() }

    /** A client that signs every call with the open view's token. */
    fun api(host: AppHost) = SessionsApi(
        ServerConfig.baseUrl,
        (host as SessionsApp).http,
    ) {
        // Unlike auth, this never falls back to the owner's token. Once back or clear has nulled
        // state, any call through a client from api() throws instead of silently acting as the
        // owner.
        state.value?.token ?: throw IllegalStateException("No view is open")
    }

    /**
     * Starts the view through the owner's client, because no view token exists yet. Exceptions
     * from viewAsStart reach the caller, and state is assigned only after a successful answer.
     */
    suspend fun open(host: AppHost, npub: String) {
        val r = withContext(Dispatchers.IO) { ownerApi(host).viewAsStart(npub) }
        // A missing or blank mode becomes "preview", which colour() maps to the amber banner.
        val mode = jsonString(r, "mode").ifBlank { "preview" }
        // expires_at that is missing, null or not a whole number becomes 0. Blank initials become
        // "?", so the badge always has something to draw.
        state.value = Active(
            expiresAt = r["expires_at"]?.jsonPrimitive
                ?.contentOrNull?.toLongOrNull() ?: 0L,
            actUntil = 0L,
            viewId = jsonString(r, "view_id"),
            token = jsonString(r, "token"),
            mode = mode,
            label = jsonString(r, "label"),
            initials = jsonString(r, "initials").ifBlank { "?" },
        )
    }

    /**
     * Returns null on success and a user-facing message on failure. The reason is trimmed before
     * it is sent, so padding does not count towards any length the server checks.
     */
    suspend fun act(host: AppHost, reason: String): String? {
        // With no view open, this returns a message without touching the network.
        val cur = state.value ?: return "No view is open."
        // The end of the action is taken from the answer's act_until.
        val r = runCatching {
            withContext(Dispatchers.IO) { ownerApi(host).viewAsAct(cur.viewId, reason.trim()) }
        }.getOrElse { t ->
            val m = t.message.orEmpty()
            // Errors are told apart only by substrings of the exception message, and the first
            // match wins. For example, a message containing "reason_required" becomes the
            // 10-character hint. Anything unmatched is shown raw, or as "no answer" when the
            // message is null.
            return when {
                m.contains("already_acting") -> "You are already acting as them."
                m.contains("reason_required") -> "Say why, in at least 10 characters."
                m.contains("view_ended") -> "This view has ended."
                else -> "Could not start: ${t.message ?: "no answer"}"
            }
        }
        // Re-reads state.value instead of using cur. If back or clear ran during the request,
        // state stays null because the safe call skips the copy. A missing act_until yields 0, so
        // the banner keeps the mode colour.
        state.value = state.value?.copy(actUntil = r["act_until"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L)
        return null
    }

    /**
     * Leaves the view locally before any network work, so the UI returns to the owner even when
     * the server cannot be reached.
     */
    suspend fun back(host: AppHost) {
        val cur = state.value ?: return
        state.value = null
        // epoch rises on every end, whether through back or clear, so observers keyed on it can
        // reset view-scoped data.
        epoch.value++
        withContext(Dispatchers.IO) {
            // Must use the owner's client: state is already null, so a client from api() would
            // throw for want of a view token.
            val api = ownerApi(host)
            // One retry after 1000 ms. A failure of the retry is swallowed by runCatching, so back
            // never reports a failure to its caller.
            runCatching { api.viewAsEnd(cur.viewId) }.getOrElse {
                // If ending the view fails, try once more a second later.
                delay(1000)
                runCatching { api.viewAsEnd(cur.viewId) }
            }
        }
    }

    /** The view [clear] ended last, so that the server can be told to end it too. */
    @Volatile
    var ended: String? = null

    /**
     * Leaves the view [viewId] on this device at once: the UI returns to the owner's app. Ending it
     * on the server is left to the caller ([endOnServer]).
     */
    fun clear(viewId: String?) {
        // No open view: nothing changes, and ended keeps whatever it held.
        val cur = state.value ?: return
        // A null viewId clears whatever is open. Otherwise only a matching id does, so clear("v2")
        // while "v1" is open is a no-op.
        if (viewId != null && viewId != cur.viewId) return
        // The id is stored before state is nulled, because after that nothing else on this object
        // still knows which view to end on the server.
        ended = cur.viewId
        state.value = null
        epoch.value++
    }

    /** Ends the last cleared view on the server; null when the server could not be reached. */
    suspend fun endOnServer(host: AppHost): Unit? {
        // With nothing pending, this returns Unit, which counts as success. Only a failed request
        // returns null.
        val id = ended ?: return Unit
        // ended is reset only inside map, that is, after viewAsEnd returns. A failure leaves the
        // id in place for the next call to try again.
        return runCatching { withContext(Dispatchers.IO) { ownerApi(host).viewAsEnd(id) } }
            .map { ended = null }.getOrNull()
    }

    /** Reads a string field, or "" when it is missing or null. */
    private fun jsonString(r: JsonObject, key: String): String =
        r[key]?.jsonPrimitive?.contentOrNull.orEmpty()

}

/**
 * Shared layout for one cell of a session's action row. By default it takes weight 1, so sibling
 * cells split the row evenly. A passed modifier replaces that default, so callers must add their
 * own weight. customContent takes the icon's place, and contentDescription defaults to the label.
 */
@Composable
fun RowScope.Cell(
    vector: ImageVector?,
    label: String,
    color: Color,
    modifier: Modifier = Modifier.weight(1f),
    bg: Color = Color.Transparent,
    customContent: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    contentDescription: String = label,
    onClick: () -> Unit,
) {
    // Hover is tracked explicitly: while hovered (and enabled) the tint brightens
    // and a transparent cell gets a faint teal fill.
    val hover = remember { MutableInteractionSource() }
    // The same interaction source goes to hoverable and clickable, so hover tracking and the
    // ripple observe one set of interactions.
    val hovered by hover.collectIsHoveredAsState()
    // Hover adds 0.35 to the tint's alpha, capped at 1. For example, 0.3 becomes 0.65, and 0.9
    // becomes 1.0. A disabled cell never brightens.
    val textTint =
        if (hovered && enabled) color.copy(alpha = min(1f, color.alpha + 0.35f))
        else color
    // Only a transparent cell gets the teal hover fill. A cell given its own bg keeps it while
    // hovered.
    val fill =
        if (hovered && enabled && bg == Color.Transparent) Seq1.Teal.copy(alpha = 0.05f)
        else bg
    // semantics comes after clickable and sets contentDescription, so screen readers announce the
    // passed description (for example "Stop recording") rather than just the label.
    Column(
        modifier =
            modifier
                .fillMaxHeight()
                .background(fill, RectangleShape)
                .hoverable(hover)
                .clickable(
                    interactionSource = hover,
                    indication = ripple(color = Color.Unspecified),
                    enabled = enabled,
                    onClick = onClick,
                )
                .semantics { this.contentDescription = contentDescription }
                .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The fixed 16 dp slot keeps labels on one baseline across cells, whether the slot holds
        // an icon, custom content or nothing.
        Box(
            modifier = Modifier.size(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // customContent wins over vector. When both are null the slot stays empty, but the
            // label is still drawn.
            if (customContent != null) {
                customContent()
            } else {
                vector?.let {
                    Icon(
                        it,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = textTint,
                    )
                }
            }
        }
        // The label uses the same hover-adjusted tint as the icon.
        Text(label, color = textTint, style = mono(9, tracking = Track.widest))
    }
}

/**
 * "chat" affordance; a tap opens the chat for this entry, a hold its terminal.
 */
@Composable
fun RowScope.ChatHoldCell(model: SessionsViewModel, entry: SessionEntry) {
    // Unlike Cell, this has no hover, ripple or enabled state, and its icon and label stay at a
    // fixed 0.6 alpha.
    val base = Seq1.Teal
    // The gesture block is keyed on entry.name, so pointer handling restarts when the row shows a
    // different session name.
    Column(
        modifier =
            Modifier.weight(1f)
                .fillMaxHeight()
                .pointerInput(entry.name, ChatHoldHandler(model, entry))
                .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(
            Ic.Chat,
            contentDescription = "Open chat",
            modifier = Modifier.size(16.dp),
            tint = base.copy(alpha = 0.6f),
        )
        Text("CHAT", color = base.copy(alpha = 0.6f), style = mono(9, tracking = Track.widest))
    }
}

/**
 * Close control: label and colours follow the close stage, and while the
 * cell is held it shows "HOLD…" in amber.
 */
@Composable
fun RowScope.CloseCell(model: SessionsViewModel, entry: SessionEntry, stage: CloseStage?) {
    // armed is true from the long-press until the finger lifts, and it drives the "HOLD…" label.
    // holdProgress is the MutableState handed to closeEntry, and a non-zero value changes what a
    // plain click does.
    var armed by remember { mutableStateOf(false) }
    var pressed by remember { mutableStateOf(false) }
    val holdProgress = remember { mutableStateOf(0L) }

    // With stage CLOSING, the text alpha is warmBreathe() × 0.7 + 0.2, so a breathe value of 0
    // gives 0.2 and 1 gives 0.9. ARMED and FORCE both use red, and FORCE has the stronger 0.20
    // fill.
    val (baseLabel, color, background) = when (stage) {
        null -> Triple("CLOSE", Seq1.Display.copy(alpha = 0.3f), Color.Transparent)

        CloseStage.CLOSING -> Triple(
            "CLOSING",
            Seq1.Teal.copy(alpha = warmBreathe() * 0.7f + 0.2f),
            Seq1.Teal.copy(alpha = 0.05f),
        )

        CloseStage.ARMED -> Triple(
            "SURE?",
            Seq1.Red400,
            Seq1.Red400.copy(alpha = 0.10f),
        )

        CloseStage.FORCE -> Triple(
            "KILL?",
            Seq1.Red300,
            Seq1.Red400.copy(alpha = 0.20f),
        )
    }

    // weight(1f) is repeated here because this modifier replaces Cell's default. onPress clears
    // armed once the press ends, whether released or cancelled, so the label falls back to the
    // stage label.
    val holdModifier = Modifier.weight(1f).pointerInput(entry.name) {
        detectTapGestures(
            onPress = {
                pressed = true
                tryAwaitRelease()
                pressed = false
                armed = false
            },
            onLongPress = {
                armed = true
                model.closeEntry(entry, holdProgress)
            },
        )
    }

    // Arguments are positional, in Cell's order: vector, label, colour, modifier, background.
    Cell(
        Ic.X,
        if (armed) "HOLD…" else baseLabel,
        if (armed) Seq1.Amber400 else color,
        holdModifier,
        background,
        onClick = {
            if (holdProgress.value > 0L) {
                // A click while holdProgress is non-zero only zeroes it. requestClose runs only
                // when no hold progress is recorded.
                holdProgress.value = 0L
            } else model.requestClose(entry)
        },
    )
}

/**
 * dictating is the (entry name, phase) pair of the one session currently dictating, or null when
 * none is.
 */
@Composable
fun RowScope.DictateCell(entry: SessionEntry, dictating: Pair<String, DictatePhase>?, onDictate: (SessionEntry) -> Unit) {
    // Matching is by name alone, so two entries sharing a name would both show as active.
    val isActive = dictating?.first == entry.name
    // myPhase is null unless this entry is the one dictating. The null check also gives the
    // compiler a smart cast for dictating.
    val myPhase = if (isActive && dictating != null) dictating.second else null
    val otherBusy = dictating != null && !isActive
    val level = Recorder.level.collectAsLevel()
    // otherBusy: another session is dictating, so this cell is dimmed and disabled.
    val color = when {
        // The branches are checked in order. A session dictating elsewhere dims this cell before
        // its own phase is considered. ERROR is a dimmer red than RECORDING, and any other phase
        // gets teal.
        otherBusy -> Seq1.Display.copy(alpha = 0.2f)
        myPhase == DictatePhase.RECORDING -> Seq1.Red400.copy(alpha = 0.9f)
        myPhase == DictatePhase.ERROR -> Seq1.Red400.copy(alpha = 0.7f)
        else -> Seq1.Teal.copy(alpha = 0.6f)
    }
    val bg = if (myPhase == DictatePhase.RECORDING) Seq1.Red500.copy(alpha = 0.05f) else Color.Transparent
    // RECORDING swaps the mic icon for the live level wave, and BUSY swaps it for a spinner. Every
    // other phase keeps the plain mic icon.
    val custom: (@Composable () -> Unit)? = when (myPhase) {
        DictatePhase.RECORDING -> {
            {
                MicWaveKnob(
                    active = true, level = level,
                    activeColor = Seq1.Red500,
                    modifier = Modifier.width(64.dp).padding(vertical = 1.dp),
                )
            }
        }
        DictatePhase.BUSY -> {
            {
                CircularProgressIndicator(Modifier.size(12.dp))
            }
        }
        else -> null
    }
    // The cell is disabled while another session dictates or while this one is BUSY. RECORDING
    // stays enabled so that a tap can stop it.
    Cell(
        vector = Ic.Mic, label = "DICTATE", color = color, bg = bg,
        customContent = custom,
        enabled = !otherBusy && myPhase != DictatePhase.BUSY,
        contentDescription = when (myPhase) {
            DictatePhase.RECORDING -> "Stop recording"
            DictatePhase.BUSY      -> "Transcribing"
            else -> if (otherBusy) "Dictate (another session is recording)" else "Tap to dictate"
        },
        onClick = remember(entry, onDictate) { { onDictate(entry) } },
    )
}

/** Recovery cards for a locked disk: one for the daemon's unlock request, one for unlocking
 *  with the paper recovery sheet. */
@Composable
fun DiskUnlockCards(host: AppHost, session: TerminalSession, onStatus: (String) -> Unit) {
    // While request is null, the card shows the generic explanation and the unlock button stays
    // disabled.
    val request by session.unlockRequest.collectAsState()
    val connected by session.connected.collectAsState()
    val scope = rememberCoroutineScope()
    // Escrow key bundled with the app, or null when the build carries none.
    val escrow = remember {
        YubiKeyUnlock::class.java.getResourceAsStream("/recovery/escrow-key.age")?.use { it.readBytes() }
    }
    var recoveryStatus by remember { mutableStateOf<String?>(null) }
    var keyLine by remember { mutableStateOf("") }
    // The phrase is held as typed. Trimming happens only when it is submitted.
    var paperPhrase by remember { mutableStateOf("") }

    RecoverCard("DISK UNLOCK", "rescue-unlock") {
        Text(
            request?.let { r -> "The disk ${r.device} of ${r.hostname} is locked." }
                ?: "When a YubiKey-protected disk fails its laptop-side fallback, unlock it from here.",
            style = mono(11.sp),
            color = Seq1.Display.copy(alpha = 0.6f),
        )
    }

    // The unlock button needs three things at once: a live connection, a pending unlock request,
    // and a non-blank phrase.
    RecoverCard("WITH THE PAPER RECOVERY SHEET", "rescue-unlock-paper") {
        OutlinedTextField(
            value = paperPhrase,
            onValueChange = { paperPhrase = it },
            singleLine = true,
        )
        TextButton(
            onClick = {
                val r = request
                if (r != null) {
                    // request is copied into r at click time, so the unlock targets the request
                    // shown when tapped. The coroutine runs in this composable's scope and is
                    // cancelled if the cards leave composition. Its result string goes to
                    // onStatus.
                    scope.launch { onStatus(session.unlockWithPaper(r, paperPhrase.trim())) }
                }
            },
            enabled = connected && request != null && paperPhrase.isNotBlank(),
        ) { Text("UNLOCK DISK") }
    }
}

/** Thin vertical divider line. */
@Composable
fun Div(color: Color) = Box(Modifier.width(1.dp).fillMaxHeight().background(color))

/**
 * The name prefix is checked first: an entry with harness "SH" but a name starting "opencode"
 * shows OC. Anything neither OC nor SH, including a null harness, shows CL.
 */
@Composable
fun HarnessTag(entry: SessionEntry) {
    // Short label for the session's harness; anything not OpenCode or shell shows CL.
    val isOpenCode = entry.harness == "OC" ||
        entry.name.startsWith("opencode")
    val isShell = !isOpenCode && entry.harness == "SH"
    val tag = if (isOpenCode) "OC" else if (isShell) "SH" else "CL"
    // Only OpenCode gets teal. Shell and CL share the same grey text and border.
    val tagColor = if (isOpenCode)
        Seq1.Teal.copy(alpha = 0.7f)
    else
        Seq1.Display.copy(alpha = 0.4f)
    val borderColor = if (isOpenCode)
        Seq1.Teal.copy(alpha = 0.3f)
    else
        Seq1.Display.copy(alpha = 0.2f)
    Text(
        tag,
        style = mono(8.sp, weight = FontWeight.Bold, letterSpacing = Track.widest),
        color = tagColor,
        modifier = Modifier
            .border(1.dp, borderColor, R4)
            .padding(horizontal = 4.dp, vertical = 1.dp),
    )
}

/** Read-only list of recent changes to the People map. */
@Composable
fun History(people: People) {
    val intact = people.auditIntact
    var open by remember { mutableStateOf(false) }
    // When collapsed, the early return means nothing below is composed. Only the toggle link
    // shows.
    RecoverLink(if (open) "HIDE HISTORY" else "HISTORY ▸", "people-history") { open = !open }
    if (!open) return
    // The check mark and count appear only while people.auditIntact is true. Otherwise the red
    // warning replaces them.
    Text(
        if (intact) "✓ ${people.auditEntries} changes recorded, none altered since." else
            "✕ The history has been altered: tell Claude.",
        style = mono(11.sp),
        color = if (intact) Seq1.Display.copy(alpha = 0.6f) else Seq1.Red400,
        modifier = Modifier.testTag("principals-audit-chain"),
    )
    // At most the first 20 entries are shown, in the list's own order. Unmapped action codes are
    // shown as they stand.
    people.audit.take(20).forEach { e ->
        val action = when (e.action) {
            "signin" -> "signed in"
            "signin.refused" -> "sign-in refused"
            "view" -> "looked at their tasks"
            "view.refused" -> "had nothing to see"
            "seq1-principal" -> "added or updated"
            "seq1-grant" -> "access set"
            "seq1-grant-activate" -> "switched on"
            "seq1-grant-revoke" -> "access ended"
            else -> e.action
        }
        Text("${e.who}: $action", style = mono(10.sp), color = Seq1.Display.copy(alpha = 0.45f))
    }
}

/** Cell that copies the session's mosh command and shows COPIED once done. */
@Composable
fun RowScope.MoshCell(model: SessionsViewModel, entry: SessionEntry) {
    // copied is only ever set to true here. The cell shows COPIED until it leaves composition and
    // this state is recreated.
    var copied by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The click lambda is remembered against entry, scope and model, so Cell gets the same
    // instance across recompositions. copied flips only after copyMoshCommand returns, so a throw
    // leaves the MOSH label.
    val onCopy = remember<() -> Unit>(entry, scope, model) {
        { scope.launch { model.copyMoshCommand(entry); copied = true } }
    }
    Cell(
        vector = if (copied) Ic.Check else Ic.Copy,
        label = if (copied) "COPIED" else "MOSH",
        color = if (copied) Seq1.Teal else Seq1.Display.copy(alpha = 0.3f),
        bg = if (copied) Seq1.Teal.copy(alpha = 0.1f) else Color.Transparent,
        onClick = onCopy,
    )
}
@Composable
fun NewBadge(visible: Boolean) {
    // Fully qualified because of the RowScope/ColumnScope overloads of AnimatedVisibility. Fade-in
    // uses the default spec, while fade-out takes 300 ms.
    androidx.compose.animation.AnimatedVisibility(
        visible = visible,
        enter = androidx.compose.animation.fadeIn(),
        exit = androidx.compose.animation.fadeOut(animationSpec = androidx.compose.animation.core.tween(300)),
    ) {
        Text(
            "NEW",
            style = mono(8.sp, weight = FontWeight.Bold, letterSpacing = Track.widest),
            color = Seq1.Amber.copy(alpha = 0.9f),
            modifier = Modifier
                .border(1.dp, Seq1.Amber.copy(alpha = 0.3f), R4)
                .padding(horizontal = 4.dp, vertical = 1.dp),
        )
    }
}

@Composable
fun PersonRow(person: Person, onClick: () -> Unit) {
  // The status word both picks the dot's colour and, upper-cased, is its text.
  val status = statusWord(person)
  // The fixed 64 dp height and single-line, ellipsised texts keep every row the same size however
  // long the name or summary. The test tag uses the person's pubkey.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .height(64.dp)
      .background(Seq1.Display.copy(alpha = 0.03f), shape = RecoverCardShape)
      .border(1.dp, Seq1.Display.copy(alpha = 0.10f), RecoverCardShape)
      .clickable(onClickLabel = "open ${person.name}", role = Role.Button, onClick = onClick)
      .padding(horizontal = 16.dp, vertical = 10.dp)
      .testTag("person-${person.pubkey}"),
    verticalArrangement = Arrangement.SpaceBetween,
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // Removed people stay listed but dimmed to 0.45 alpha.
      Text(
        person.name,
        modifier = Modifier.weight(1f),
        color = Seq1.Display.copy(alpha = if (person.removed) 0.45f else 0.90f),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = mono(12, FontWeight.Bold),
      )
      // The dot carries the status word as well as its colour.
      StateDot(status.uppercase(), statusColour(status))
    }
    Text(
      summary(person),
      color = Seq1.Display.copy(alpha = 0.55f),
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
      style = mono(11),
    )
  }
}

// One row for a saved recording: play or pause, an editable label, duration and age,
// copy, launch and delete controls, and the waveform below.
@Composable
fun RecordingRow(
    model: SessionsViewModel,
    recording: LocalRecording,
    isPlaying: Boolean,
    onPlayPause: () -> Unit,
    player: AndroidAudioPlayer,
    progress: Float?,
    onTap: () -> Unit,
    onSeek: (Float, Float) -> Unit,
) {
    // copyState and launchState are strings handed to StateIcon. confirmDelete switches the trash
    // icon to CONFIRM. editingName swaps the label text for an input field.
    val scope = rememberCoroutineScope()
    var copyState by remember { mutableStateOf("idle") }
    var launchState by remember { mutableStateOf("idle") }
    var confirmDelete by remember { mutableStateOf(false) }
    var editingName by remember { mutableStateOf(false) }

    // Without a label, the creation time is shown in the UK pattern, for example "3 Feb 14:05",
    // using the device's default time zone.
    val label =
        recording.label
            ?: SimpleDateFormat("d MMM HH:mm", Locale.UK).format(Date(recording.createdAt))

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .border(1.dp, Seq1.Display.copy(alpha = 0.10f), R4)
                .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // Row 1: play + label + duration + age + controls
        Row(verticalAlignment = Alignment.CenterVertically) {
            RowIcon(
                icon = if (isPlaying) Ic.Pause else Ic.Play,
                contentDescription = if (isPlaying) "Pause" else "Play",
                tint = Seq1.Display.copy(alpha = 0.5f),
                size = 16,
                onClick = onPlayPause,
            )
            Column(Modifier.weight(1f).padding(horizontal = 6.dp)) {
                // editText is remembered only inside this branch, so each time the editor opens,
                // the draft restarts from the current label.
                if (editingName) {
                    // For an unlabelled recording the draft starts as the formatted date, so
                    // pressing Done without edits stores that date text as the label. If
                    // Recordings.find returns null, nothing is written, but the editor still
                    // closes.
                    var editText by remember { mutableStateOf(label) }
                    val focusRequester = remember { FocusRequester() }
                    BasicTextField(
                        value = editText,
                        onValueChange = { editText = it },
                        textStyle = mono(12, FontWeight.Bold, Track.wide).copy(color = Seq1.Display.copy(alpha = 0.8f)),
                        cursorBrush = SolidColor(Seq1.Teal),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        // Done saves the draft, trimmed; a blank draft clears the label.
                        keyboardActions = KeyboardActions(onDone = {
                            Recordings.find(recording.id)?.let { Recordings.write(it.copy(label = editText.trim().ifEmpty { null })) }
                            editingName = false
                        }),
                        singleLine = true,
                        modifier = Modifier.tracksTextFocus().fillMaxWidth().focusRequester(focusRequester),
                    )
                    // Focus is requested once, as the field enters composition. Together with
                    // tracksTextFocus, this opens the keyboard and scrolls the field into view.
                    LaunchedEffect(Unit) { focusRequester.requestFocus() }
                } else {
                    Text(
                        text = label,
                        style = mono(12, FontWeight.Bold, Track.wide),
                        color = Seq1.Display.copy(alpha = 0.7f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.clickable { editingName = true },
                    )
                }
                // Integer division drops milliseconds: 125400 ms gives 125 s, shown as "2:05".
                val durSecs = recording.durationMs / 1000
                val durStr = "%d:%02d".format(durSecs / 60, durSecs % 60)
                // Age is computed at composition time and does not tick by itself. For example,
                // 7300 s gives "2h ago". A createdAt in the future gives a negative age, which
                // shows "just now".
                val ageSecs = (System.currentTimeMillis() - recording.createdAt) / 1000
                val ageStr = when {
                    ageSecs < 60 -> "just now"
                    ageSecs < 3600 -> "${ageSecs / 60}m ago"
                    ageSecs < 86400 -> "${ageSecs / 3600}h ago"
                    else -> "${ageSecs / 86400}d ago"
                }
                Text(
                    "$durStr · $ageStr",
                    style = mono(10),
                    color = Seq1.Display.copy(alpha = 0.30f),
                )
            }
            // The click only sets the state string, and StateIcon renders it.
            StateIcon(
                icon = Ic.Copy,
                contentDescription = "Copy as dictation",
                state = copyState,
                onClick = { copyState = "copied" },
            )
            StateIcon(
                icon = Ic.Rocket,
                contentDescription = "Launch session",
                state = launchState,
                onClick = { launchState = "launching" },
            )
            // While confirming, a tap on CONFIRM first pauses this recording if it is playing,
            // then deletes it in a coroutine tied to this row's scope.
            if (confirmDelete) {
                Text(
                    text = "CONFIRM",
                    style = mono(10, letterSpacing = Track.widest),
                    color = Seq1.Amber300,
                    modifier =
                        Modifier
                            .background(Seq1.Amber400.copy(alpha = 0.1f), R4)
                            .border(1.dp, Seq1.Amber400.copy(alpha = 0.7f), R4)
                            .clickable {
                                if (isPlaying) onPlayPause()
                                scope.launch { model.deleteRecording(recording) }
                            }
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                )
                // Drop back to the trash icon if the delete is not confirmed
                LaunchedEffect(Unit) {
                    // The 3000 ms timer starts when CONFIRM appears. It is cancelled if the branch
                    // leaves composition first, for example after the row is removed.
                    delay(3000)
                    confirmDelete = false
                }
            } else {
                // The first tap only arms CONFIRM. Deleting needs a second tap within 3 s.
                RowIcon(
                    icon = Ic.Trash,
                    contentDescription = "Delete recording",
                    tint = Seq1.Display.copy(alpha = 0.4f),
                    size = 14,
                    onClick = { confirmDelete = true },
                )
            }
        }

        // Row 2: waveform
        Waveform(recording, player, progress, onTap, onSeek)
    }
}

/**
 * At most one clip is open at a time. player holds its audio player, playing holds its id, and
 * progress keeps a resume fraction per id. pause, toggle, scrub and remove all go through these
 * three.
 */
@Composable
fun RecordingsScreen(model: SessionsViewModel, onClose: () -> Unit) {
    val recordings by Recordings.items.collectAsStateWithLifecycle()
    // Reloads the list once, each time the screen enters composition.
    LaunchedEffect(Unit) {
        Recordings.refresh()
    }
    var playing by remember { mutableStateOf<String?>(null) }
    val player = remember { mutableStateOf<AndroidAudioPlayer?>(null) }
    // release the open player when the screen leaves composition.
    DisposableEffect(Unit) {
        // Leaving the screen closes the player without saving its position into progress.
        onDispose {
            player.value?.close()
            player.value = null
        }
    }
    // playback position per recording, id -> 0f..1f, so a note reopens where
    // the user left it instead of snapping back to the start.
    val progress = remember { SnapshotStateMap<String, Float>() }
    // clear-all is two taps, so a stray tap can't wipe the list.
    var armClear by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    /** saves the open note's position into [progress], then releases its player. */
    fun pause() {
        // Without an open player this returns at once, and playing is left unchanged.
        val p = player.value ?: return
        val mp: MediaPlayer = p.mp
        val id = playing
        if (id != null) {
            // For example, position 30000 ms of 120000 ms stores 0.25. The duration is floored at
            // 1 so a zero duration cannot divide by zero. If reading the player throws, 0f is
            // stored instead.
            val frac = runCatching { mp.currentPosition.toFloat() / mp.duration.coerceAtLeast(1) }.getOrNull()
            progress[id] = frac ?: 0f
        }
        // The underlying MediaPlayer is released directly, then both the player and the open id
        // are cleared.
        mp.release()
        player.value = null
        playing = null
    }

    Column(modifier = Modifier.fillMaxSize().background(Seq1.Stone900)) {
        // header: back chevron + RECORDINGS label + clear-all.
        Row(
            modifier =
                Modifier.statusBarsPadding().fillMaxWidth().padding(12.dp, 12.dp, 16.dp, 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Ic.Left, "Close recordings", tint = Seq1.Display.copy(alpha = 0.4f),
                modifier = Modifier.size(32.dp).clickable(onClick = onClose).padding(8.dp),
            )
            RecordingsGlyph(Seq1.Teal, 16.dp)
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                "RECORDINGS", color = Seq1.Display.copy(alpha = 0.7f),
                style = mono(12, letterSpacing = Track.widest),
            )
            // The count appears only when there is at least one recording.
            if (recordings.isNotEmpty()) {
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    "${recordings.size} saved", color = Seq1.Display.copy(alpha = 0.35f),
                    style = mono(11).copy(fontStyle = FontStyle.Italic),
                )
            }
            Spacer(modifier = Modifier.weight(1f))
            // clear-all: armed (confirm) / disarmed (clear).
            if (recordings.isNotEmpty()) {
                // Clear-all saves and closes any playing clip, drops every resume position, and
                // disarms before the clear runs in the screen's scope.
                if (armClear) {
                    Text(
                        "CONFIRM CLEAR ALL",
                        color = Seq1.Amber300,
                        style = mono(10, letterSpacing = Track.widest),
                        modifier =
                            Modifier
                                .background(Seq1.Amber400.copy(alpha = 0.10f), R4)
                                .border(1.dp, Seq1.Amber400.copy(alpha = 0.7f), R4)
                                .clickable {
                                    pause()
                                    progress.clear()
                                    armClear = false
                                    scope.launch { Recordings.clear(model) }
                                }
                                .padding(8.dp, 4.dp),
                    )
                    // disarm again if the confirm isn't tapped.
                    LaunchedEffect(Unit) {
                        // Disarms after 3000 ms unless the confirm is tapped first.
                        delay(3_000)
                        armClear = false
                    }
                } else {
                    Text(
                        "CLEAR ALL",
                        color = Seq1.Display.copy(alpha = 0.4f),
                        style = mono(10, letterSpacing = Track.widest),
                        modifier =
                            Modifier
                                .border(1.dp, Seq1.Display.copy(alpha = 0.1f), R4)
                                .clickable { armClear = true }
                                .padding(8.dp, 4.dp),
                    )
                }
            }
        }
        Box(
            modifier =
                Modifier.fillMaxWidth()
                    .height(1.dp)
                    .background(Seq1.Display.copy(alpha = 0.1f))
        )
        // empty state.
        if (recordings.isEmpty()) {
            // The list below still composes when empty, so this hint sits above an empty
            // LazyColumn.
            Text(
                "No recordings yet — hold the record button to start. Recordings stay on this device until you copy them.",
                color = Seq1.Display.copy(alpha = 0.3f),
                style = mono(12, letterSpacing = Track.wide),
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 32.dp, end = 24.dp),
            )
        }
        // The large bottom padding lets the last card scroll clear of whatever overlays the bottom
        // of the screen.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys by recording id, so each card keeps its identity when the list is reordered or
            // an item is removed.
            items(recordings, key = { it.id }) { clip ->
                val context = LocalContext.current
                // isOpenInPlayer is captured when the card composes, and the callbacks below act
                // on that value.
                val isOpenInPlayer = playing == clip.id
                // Cards in this list use RecordingClipCard, not RecordingRow.
                RecordingClipCard(
                    clip = clip,
                    isPlaying = isOpenInPlayer,
                    startFraction = progress[clip.id] ?: 0f,
                    onToggle = {
                        if (isOpenInPlayer) {
                            // save position before closing, so the next open seeks
                            // here instead of restarting from the top.
                            pause()
                        } else {
                            // release any open player before opening the next.
                            player.value?.close()
                            player.value = null
                            // A fresh player is built for every open. If open fails, it is closed
                            // at once and player stays null.
                            val p = AndroidAudioPlayer()
                            if (p.open(clip.file)) {
                                // Resumes from the saved fraction. The value is null for a clip
                                // that was never paused, scrubbed or stopped.
                                p.seekToFraction(progress[clip.id])
                                // Reaching the end clears only playing and leaves player.value
                                // set. The next tap on that clip takes the open branch, which
                                // closes the old player first.
                                p.onFinish = { playing = null }
                                p.play()
                                player.value = p
                                playing = clip.id
                            } else {
                                // On failure player stays null.
                                p.close()
                            }
                        }
                    },
                    onTogglePin = { Recordings.togglePinned(clip.id) },
                    onSave = { saveRecordingToDownloads(context, clip) },
                    onShare = { shareRecording(context, clip) },
                    onRemove = {
                        // if this clip is in the player, close it before deleting.
                        if (isOpenInPlayer) {
                            // pause stores a position, which the next line drops, because a
                            // deleted clip needs none.
                            pause()
                        }
                        progress.remove(clip.id) // don't leave a stale resume position
                        Recordings.delete(clip.id)
                    },
                    onScrub = { f ->
                        // scrubbing needs an open player.
                        if (isOpenInPlayer) {
                            // Scrubbing is ignored unless this clip is open. The fraction is
                            // stored as well, so a later reopen resumes from the scrub point.
                            player.value?.seekToFraction(f)
                            progress[clip.id] = f
                        }
                    },
                )
            }
        }
    }
}

/**
 * Shows the rebuild progress of a restore from [relay]: the step the rebuilt server reported last
 * and how long ago, polled every 30 s while signed in, with a button to sign in and read it now.
 */
@Composable
fun RestoreProgressPanel(relay: RescueRelay, onDone: () -> Unit = {}) {
    // progress and looked are typed Any? and filled by restoreProgressPolling and signInAndRead.
    // progress is read back by casting to RestoreProgress?, and looked counts only when it equals
    // true.
    val scope = rememberCoroutineScope()
    val progress = remember { mutableStateOf<Any?>(null) }
    val looked = remember { mutableStateOf<Any?>(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // tick is in whole seconds since the epoch, matching the clock passed to the poller.
    val tick = remember { mutableStateOf(System.currentTimeMillis() / 1000) }
    // Resume an in-flight rebuild on entry and keep reading it.
    LaunchedEffect(relay) {
        // The effect restarts whenever relay changes, cancelling the previous loop.
        restoreProgressPolling(relay, { System.currentTimeMillis() / 1000 }, progress, looked, problem, tick)
    }
    val report = progress.value as RestoreProgress?
    // A finished rebuild is handed on once.
    LaunchedEffect(report) {
        // The effect re-runs only when report changes by equality. Re-reading an equal finished
        // report does not call onDone again.
        if (report?.s("status") == "ok" && report.s("step") == "finish") onDone()
    }
    RecoverCard(
        "REBUILD PROGRESS",
        "restore-progress-card",
    ) {
        // Until a read has happened, lines is null and the headline reads "Not read yet."
        val lines = if (looked.value == true) RestoreProgressText.lines(report, tick.value) else null
        RecoverActionRow(
            null,
            {
                Text(
                    lines?.headline ?: "Not read yet.",
                    modifier = Modifier.testTag("restore-progress-status"),
                    color = if (lines?.problem == true) Seq1.Amber300 else Seq1.Display.copy(alpha = 0.8f),
                    style = mono(11),
                )
            },
            {
                // busy is set before launching, so a second tap cannot start a parallel read. The
                // button stays disabled until busy is cleared again.
                RecoverButton(if (busy.value) "READING…" else "READ NOW", "restore-progress-start", Tone.Plain, !busy.value) {
                    busy.value = true
                    scope.launch { signInAndRead(relay, busy, progress, looked, problem) }
                }
            },
        )
        // A read error takes precedence over the progress detail.
        val message = problem.value ?: lines?.detail
        if (message != null) {
            // Grey is used only when there is neither a read error nor a progress problem. Either
            // one turns the detail amber.
            StatusSlot(
                message, "restore-progress-detail",
                if (problem.value == null && lines?.problem != true) Seq1.Display.copy(alpha = 0.5f) else Seq1.Amber300,
            )
        }
    }
}

// Mints a 32-byte random stick key seed, has the identity sign a cert for its public key
// and builds the patch for the file. Returns null when there is no identity, the file
// yields nothing, or any step fails; cancellation is passed on.
suspend fun stickKeyPatch(host: AppHost, file: File, imageSha256: String): StickKey.Patch? {
    // The cast throws for a host that is not a SessionsApp. It sits outside the try, so that error
    // is not turned into null.
    val app = host as SessionsApp
    // Without an identity, this returns null before reading the file or making a key.
    val selfPubkey = app.identityPubkey ?: return null
    return try {
        // A null from locateStickCfg ends early with null. Any exception it throws is caught below
        // and also gives null.
        val seed = locateStickCfg(file) ?: return null
        // The 32 random bytes from StickKey.rng derive the public key placed in the certificate
        // and are also passed to buildStickPatch.
        val nonce = ByteArray(32).also { StickKey.rng.nextBytes(it) }
        val stickPubkeyHex = StickKey.publicHex(nonce)
        val unsigned = StickKey.unsignedCert(
            pubkey = selfPubkey,
            stickPubHex = stickPubkeyHex,
            imageSha256 = imageSha256,
            createdAt = System.currentTimeMillis() / 1000,
        )
        val signed = app.signEvent(unsigned)
        // The signed event is checked against the unsigned certificate before use. A throw here
        // makes the whole function return null.
        val stickCert = StickKey.checkSignedCert(signed, unsigned)
        buildStickPatch(file, nonce, stickCert)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}

/**
 * The four alphas replace ink's own alpha in turn. For example, toneFor(0.1f, 0.4f, 0.02f, 0.08f,
 * ink) gives a border at 0.1 and a selected border at 0.4, with backgrounds at 0.02 and 0.08.
 */
fun toneFor(anthem: Float, lavender: Float, mint: Float, sunlight: Float, ink: Color): CardTone = CardTone(
    border = ink.copy(alpha = anthem),
    borderSelected = ink.copy(alpha = lavender),
    bg = ink.copy(alpha = mint),
    bgSelected = ink.copy(alpha = sunlight),
)

/**
 * Brings the modified text field into view whenever it gains focus, so the keyboard
 * does not open over it.
 */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.tracksTextFocus(): Modifier = composed {
    // composed gives each modified element its own requester and coroutine scope, so two fields
    // never share them.
    val requester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    bringIntoViewRequester(requester).onFocusEvent { state ->
        if (state.isFocused) {
            // bringIntoView suspends, so it is launched. It runs on every gain of focus, not only
            // the first.
            scope.launch { requester.bringIntoView() }
        }
    }
}
