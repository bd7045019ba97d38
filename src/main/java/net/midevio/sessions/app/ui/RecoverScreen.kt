/*
 * Shows the recovery screen: it asks the device to confirm the owner, then lets them pick a
 * recovery path or open a rebuild document with the paper recovery sheet. All page state lives in
 * remembered variables inside RecoverScreen, and `doc` takes priority over `page`: once a document
 * is set, both the header and the body switch to the document view. Opening the manual guide tries
 * the live copy and the embedded snapshot with the same typed sheet, and prefers the live result.
 * Runbook turns the document text into styled lines, and StatusBlock reports which copy is shown
 * and the state of each source.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.recover.Disposability
import net.midevio.sessions.app.recover.DisposabilityStore
import net.midevio.sessions.app.recover.Recover
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.app.recover.YubiKeyUnlock
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.app.confirmPresence
import net.midevio.sessions.core.ServerConfig
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.health
import okhttp3.OkHttpClient

/**
 * Heading-to-body pairs shown in list order on the handover page; each heading also becomes a test
 * tag at the loop below, so renaming a heading changes its tag.
 */
val HANDOVER = listOf(
    "TAKE YOUR TIME" to "Read this whole page before you change anything. Nothing here needs doing in a hurry.",
    "WHAT THIS IS" to "SEQ1 is Robin's system. It runs on a small computer at home (the server), and copies of everything are kept safely elsewhere. This app can check that server, repair it, or rebuild it on a new machine.",
    "PLEASE DO NOT" to "Wipe or reset this phone or Mac. Throw away, sell or wipe the home server, the Crucial backup drive (a small external drive), or any USB stick marked SEQ1. Each of them may be needed.",
    "READ ROBIN'S LETTER NEXT" to "Robin has left a letter with the paper recovery sheet. It says where things are kept, what matters most, and who to ask for help. Read it before going further.",
    "IF THE SYSTEM NEEDS BRINGING BACK" to "Ask the person named in the letter to sit with you. Then, on the previous screen, use the card for what has happened. The steps are also on the printed card.",
    "THE PAPER RECOVERY SHEET" to "Anyone who has it can open all of Robin's backups. Never type it into anything, photograph it or send it to anyone, unless the letter or the person helping you says to.",
)

private val shape = CircleShape

/**
 * The Recovery screen. It first asks the device to confirm it is the owner, then shows one of:
 * the overview of what may have happened, the handover page, the manual rebuild guide, or an
 * opened rebuild document with its status line.
 */
@Composable
fun RecoverScreen(
    host: AppHost,
    wide: Boolean,
    onClose: () -> Unit,
    client: OkHttpClient = (host as SessionsApp).http,
    /** Base address the live rebuild guide is fetched from. */
    mediaBase: String = "${ServerConfig.baseUrl}/dr/",
    /** Expected fingerprint of the rebuild guide. */
    keyHash: String = RestoreImage.FEED_KEY,
    /** The embedded snapshot, or null on a build that ships none. */
    pair: Pair<ByteArray, ByteArray>? = remember { Recover.embedded() },
    onRestore: () -> Unit,
    onRescue: () -> Unit,
    stickHash: String = RestoreImage.FEED_KEY,
    escrowKey: ByteArray? = remember {
        // getResourceAsStream gives null when the resource is absent, so the default is then null;
        // `use` closes the stream once its bytes are read.
        YubiKeyUnlock::class.java.getResourceAsStream("/recovery/escrow-key.age")?.use { it.readBytes() }
    },
    relay: RescueRelay,
) {
        // Tied to this composition, so coroutines launched from the buttons are cancelled when the
        // screen leaves.
        val scope = rememberCoroutineScope()

        // `null` until the device has confirmed (or refused) the owner.
        var ok by remember { mutableStateOf<Boolean?>(null) }
        // The typed paper sheet; it is cleared when leaving the manual page and again on dispose.
        var typed by remember { mutableStateOf("") }
        // Non-null means a document is open; every page then shows the document header and body
        // instead of its own.
        var doc by remember { mutableStateOf<Recover.Doc?>(null) }
        // With no embedded pair this stays "none in this build", because the open action only
        // updates it when a pair exists.
        var snapshotStatus by remember { mutableStateOf(if (pair == null) "none in this build" else "locked") }
        // Stays "locked" until the first open attempt, then becomes "fetched" or "unreachable" on
        // each attempt.
        var liveStatus by remember { mutableStateOf("locked") }
        // Set only when neither source opens; shown in the manual card and, when a document is
        // open, preferred over startNote.
        var problem by remember { mutableStateOf<String?>(null) }
        // Guards the open action so a second tap while a fetch is running starts nothing.
        var busy by remember { mutableStateOf(false) }
        var startNote by remember { mutableStateOf<String?>(null) }
        var rescueNote by remember { mutableStateOf<String?>(null) }
        var page by remember { mutableStateOf(RecoverPage.Hub) }

        val app = host as SessionsApp
        // Any client name other than "android" is worded as a Mac.
        val deviceName = if (app.clientName == "android") "phone" else "Mac"
        val requester = remember { FocusRequester() }

        // Resets `ok` to null first so the gate shows the confirming note again while a retry
        // waits on the device.
        suspend fun ask() {
            ok = null
            ok = (host as SessionsApp).confirmPresence()
        }

        // Keyed on all three so the sheet field regains focus both on entering the manual page and
        // on coming back from an opened document; requestFocus can throw if the field is not yet
        // attached, and that failure is ignored.
        LaunchedEffect(ok, doc, page) {
            if (ok == true && doc == null && page == RecoverPage.Manual) runCatching { requester.requestFocus() }
        }

        var serverUp by remember { mutableStateOf(false) }
        // Remembered so one client instance is kept across recompositions.
        val api = remember { SessionsApi(ServerConfig.baseUrl, app.http) { host.accessToken() } }

        // Runs each time `ok` changes, but only checks health once the owner is confirmed; any
        // exception leaves serverUp false, which keeps the stick restore panel disabled.
        LaunchedEffect(ok) {
            if (ok == true) serverUp = runCatching { api.health() }.isSuccess
        }

        // The owner check starts once, on first composition.
        LaunchedEffect(Unit) { ask() }

        // The typed recovery sheet and any opened document are never kept once the screen goes.
        DisposableEffect(Unit) {
            onDispose {
                typed = ""
                doc = null
            }
        }

        var heldSecret by remember { mutableStateOf<String?>(null) }
        var heldCode by remember { mutableStateOf("") }
        DisposableEffect(Unit) {
            onDispose {
                heldSecret = null
                heldCode = ""
            }
        }

        // A plain local copy, so the branches below can treat it as non-null after a null check,
        // which the delegated `doc` does not allow.
        val shownDoc = doc
        // Recomposes the overview whenever the store emits a new backup report.
        val snapshot by DisposabilityStore.snapshot.collectAsState()

        Column(modifier = Modifier.fillMaxSize().background(Seq1.Stone900).testTag("recover-screen")) {
            // Each page wears its own header.
            when {
                // Back clears only the document and its note; `page` is untouched, so the user
                // lands on the page they opened it from.
                shownDoc != null -> RecoverHeader(
                    "REBUILD GUIDE", "Back", "recover-back",
                    {
                        doc = null
                        startNote = null
                    },
                ) {
                    // Copies the whole document text, not only what is on screen.
                    val clipboard = LocalClipboardManager.current
                    RecoverLink("COPY", "recover-copy") {
                        clipboard.setText(AnnotatedString(shownDoc.text))
                        startNote = "Guide copied."
                    }
                }
                // Leaving the manual page also drops the typed sheet and any old problem, so
                // neither is still there on the next visit.
                page == RecoverPage.Manual -> RecoverHeader(
                    "MANUAL REBUILD", "Back to recover", "recover-manual-back",
                    {
                        page = RecoverPage.Hub
                        typed = ""
                        problem = null
                    },
                )
                page == RecoverPage.Handover -> RecoverHeader(
                    "IF YOU ARE NOT ROBIN", "Back to recover", "recover-handover-back",
                    { page = RecoverPage.Hub },
                )
                else -> RecoverHeader("RECOVER", "Close recover", "recover-close", onClose)
            }

            // Takes all height left under the header; TopCenter centres the width-capped body on
            // wide layouts.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                // On wide layouts the body is capped at 600dp; otherwise it fills the width.
                val bodyModifier = (if (wide) Modifier.widthIn(max = 600.dp) else Modifier).fillMaxSize()
                // Branch order is the rule: the owner gate comes first, so no page or document
                // renders until `ok` is true.
                when {
                    ok == null -> Note("Confirming it is you…")
                    ok == false -> Column(
                        modifier = bodyModifier.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Note("Recover opens with Touch ID or your device unlock.")
                        RecoverButton("TRY AGAIN", "recover-retry") {
                            scope.launch { ask() }
                        }
                    }
                    // The manual rebuild guide, reached only from the last-resort link.
                    shownDoc == null && page == RecoverPage.Manual -> Column(
                        modifier = bodyModifier.verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp, vertical = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        RecoverCard("MANUAL REBUILD GUIDE", "recover-runbook-card") {
                            Text(
                                "Type the paper recovery sheet to open the rebuild guide on this $deviceName.",
                                color = Seq1.display(0.6f),
                                style = mono(11),
                            )
                            OutlinedTextField(
                                value = typed,
                                onValueChange = { typed = it },
                                modifier = Modifier.fillMaxWidth().focusRequester(requester).testTag("recover-sheet"),
                                singleLine = true,
                                visualTransformation = PasswordVisualTransformation(),
                            )
                            problem?.let { Text(it, color = Seq1.Amber300, style = mono(10)) }
                            rescueNote?.let { Text(it, color = Seq1.display(0.5f), style = mono(10)) }
                            RecoverButton(if (busy) "OPENING…" else "OPEN GUIDE", "recover-open-guide") {
                                // busy is set inside the coroutine, so the guard holds from the
                                // first suspension point until the attempt finishes.
                                if (!busy) scope.launch {
                                    busy = true
                                    problem = null
                                    rescueNote = "Checking the live copy…"
                                    // The live copy is only taken when it matches keyHash.
                                    val live = runCatching { Recover.fetch(client, mediaBase, keyHash, typed) }.getOrNull()
                                    liveStatus = if (live != null) "fetched" else "unreachable"
                                    // The snapshot is tried even when the live copy opened, so
                                    // both statuses stay current; for example, live fetched and
                                    // snapshot rejected gives doc from live, liveStatus "fetched"
                                    // and snapshotStatus "locked".
                                    val embedded = pair?.let { runCatching { Recover.unlock(it, typed) }.getOrNull() }
                                    if (pair != null) snapshotStatus = if (embedded != null) "opened" else "locked"
                                    rescueNote = null
                                    // The live copy wins when both open; setting doc switches the
                                    // screen to the document view.
                                    doc = live ?: embedded
                                    // The problem is set only when both sources failed; a single
                                    // failure shows up only in the status line.
                                    if (live == null && embedded == null) {
                                        problem = "That sheet did not open the guide. Check it and try again."
                                    }
                                    busy = false
                                }
                            }
                        }
                    }
                    // The handover page, reached only from its link on the overview.
                    shownDoc == null && page == RecoverPage.Handover -> Column(
                        modifier = bodyModifier.verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp, vertical = 20.dp)
                            .testTag("recover-handover-page"),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        for ((handle, body) in HANDOVER) {
                            // Builds the tag from the heading: "WHAT THIS IS" becomes
                            // "recover-handover-what-this-is", and characters other than letters,
                            // digits and hyphens, such as apostrophes, are dropped.
                            val tagId = "recover-handover-" + handle.lowercase().replace(' ', '-').filter { it.isLetterOrDigit() || it == '-' }
                            RecoverCard(handle, tagId) {
                                Text(body, color = Seq1.display(0.7f), style = mono(12))
                            }
                        }
                    }
                    // The overview: backup status, then one card per thing that may have happened.
                    shownDoc == null -> Column(
                        modifier = bodyModifier.verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp, vertical = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The `!!` below relies on Disposability.level returning Unknown whenever
                        // the report is null; every other level dereferences it.
                        val report = snapshot
                        Text(
                            when (Disposability.level(report)) {
                                Disposability.Level.Green ->
                                    "Backups checked ${Disposability.ago(report!!.ageSecs())}. " +
                                        "Everything can be rebuilt from this $deviceName."
                                Disposability.Level.Amber ->
                                    "Backups checked ${Disposability.ago(report!!.ageSecs())}. " +
                                        "Needs attention: ${report.failing.joinToString(", ") { Disposability.checkLabel(it.id) }}."
                                Disposability.Level.Grey ->
                                    "The last backup report was ${Disposability.ago(report!!.ageSecs())}. " +
                                        "The home server may have stopped."
                                Disposability.Level.Unknown -> "No backup report on this $deviceName yet."
                            },
                            modifier = Modifier.testTag("recover-backup-status"),
                            color = when (Disposability.level(snapshot)) {
                                Disposability.Level.Green -> Seq1.Green400
                                Disposability.Level.Amber, Disposability.Level.Grey -> Seq1.Amber300
                                Disposability.Level.Unknown -> Seq1.Display.copy(alpha = 0.5f)
                            },
                            style = mono(11),
                        )
                        Text(
                            "WHAT'S HAPPENED?",
                            modifier = Modifier.padding(top = 6.dp),
                            color = Seq1.display(0.5f),
                            style = mono(11, FontWeight.Bold, Track.widest),
                        )
                        // 1 — the server still answers.
                        RecoverCard(
                            "THE SERVER IS STILL HERE BUT NOT WORKING", "recover-rescue-card",
                            trailing = { Text("1", color = Seq1.display(0.4f), style = mono(10)) },
                        ) {
                            Text(
                                "Repair the home server from this $deviceName. Nothing is wiped.",
                                color = Seq1.display(0.6f),
                                style = mono(11),
                            )
                            // Hands off to the caller; this screen keeps no rescue state of its
                            // own.
                            RecoverButton("START RESCUE", "recover-rescue-start") { onRescue() }
                        }
                        // 2 — lost, stolen, or dead.
                        RestoreStickPanel(
                            host = host, key = stickHash, enabled = serverUp,
                            onDismiss = onRestore,
                            title = "THE SERVER IS LOST, STOLEN OR DEAD",
                            label = "Rebuild everything on a new machine in 4 steps. You need a USB stick, a new server and the YubiKey.",
                        )
                        NetworkRestorePanel(host, relay)
                        RestoreProgressPanel(relay)
                        CrucialRestorePanel(host)
                        MacVmRestorePanel(host)
                        // Only switches the page; the handover page's Back returns here without
                        // clearing anything.
                        RecoverLink("NOT ROBIN? START HERE ›", "recover-handover") { page = RecoverPage.Handover }
                        // The manual fallback sits last, apart by a hairline.
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
                                .height(1.dp).background(Seq1.display(0.08f)),
                        )
                        // Kept in its own tagged column so the link and its caption stay together
                        // after the hairline.
                        Column(
                            modifier = Modifier.fillMaxWidth().testTag("recover-last-resort"),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            RecoverLink("IF NEITHER OF THE ABOVE WORKS ›", "recover-last-resort-open") {
                                page = RecoverPage.Manual
                            }
                            Text(
                                "Manual rebuild guide. Needs the paper recovery sheet.",
                                color = Seq1.display(0.4f),
                                style = mono(10),
                            )
                        }
                    }
                    // An opened document: status line, then the document itself.
                    else -> Column(
                        modifier = bodyModifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The minimum height keeps the document from jumping when the note line
                        // appears or disappears.
                        Column(
                            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 16.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Labels the shown copy by its source: FETCHED means the live copy,
                            // and anything else is reported as the app's snapshot.
                            StatusBlock(RecoverStatus(
                                snapshotStatus, liveStatus,
                                if (shownDoc.source == Recover.Source.FETCHED) "the live copy" else "this app's snapshot",
                            ))
                            // A problem wins over the start note.
                            val line = problem ?: startNote
                            // The tag and colour follow whichever message won, so tests can tell a
                            // problem from a plain note.
                            if (line != null) Text(
                                line,
                                modifier = Modifier.testTag(if (problem != null) "recover-problem" else "recover-start-note"),
                                color = if (problem != null) Seq1.Amber300 else Seq1.display(0.60f),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = mono(10),
                            )
                        }
                        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Seq1.display(0.06f)))
                        // The document takes the remaining height and scrolls itself, so this
                        // column does not scroll.
                        Runbook(shownDoc.text, modifier = Modifier.weight(1f).fillMaxWidth())
                    }
                }
            }
        }
}

/** A quiet centred note, shown while the screen waits on the device or as a gate message. */
@Composable fun Note(text: String) {
    // Top padding sets the note below the header rather than vertically centring it.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 32.dp, end = 24.dp),
        color = Seq1.Display.copy(alpha = 0.45f), textAlign = TextAlign.Center, style = mono(12),
    )
}

/** Renders a markdown-like rebuild document: headings, code blocks and text; HTML comments are skipped. */
@Composable public fun Runbook(text: String, modifier: Modifier) {
    // Parsing runs again only when the text changes. Fence lines only toggle code mode and are not
    // shown, and inside a fence every line is code even if it starts with "#". Headings need the
    // marker at column 0 followed by a space: "## Step 2" becomes an H2 line "Step 2", while
    // "##Step" or "  ## Step" stays plain text. Only a line that itself starts with "<!--" is
    // dropped; each line is judged on its own.
    val lines = remember(text) {
        val out = ArrayList<RunbookLine>()
        var inCode = false
        for (raw in text.lines()) {
            val line = raw
            when {
                // trimStart lets indented fences toggle too, unlike headings.
                line.trimStart().startsWith("```") -> {
                    inCode = !inCode
                    continue
                }
                inCode -> out.add(RunbookLine(Kind.CODE, line))
                line.startsWith("### ") -> out.add(RunbookLine(Kind.H3, line.removePrefix("### ")))
                line.startsWith("## ") -> out.add(RunbookLine(Kind.H2, line.removePrefix("## ")))
                line.startsWith("# ") -> out.add(RunbookLine(Kind.H1, line.removePrefix("# ")))
                line.startsWith("<!--") -> {}
                else -> out.add(RunbookLine(Kind.TEXT, line))
            }
        }
        out
    }
    // Lazy, so only visible lines are composed, even for a long guide.
    LazyColumn(
        modifier = modifier.testTag("recover-runbook"),
        // The reading column: real margins, and a tail so the last line clears the nav bar / IME.
        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 96.dp),
    ) {
        // Each entry is one Text; code lines take the accent colour, and headings differ only in
        // size and weight.
        items(lines) { line ->
            Text(
                line.text,
                color = if (line.kind == Kind.CODE) Seq1.Teal else Seq1.Display,
                style = when (line.kind) {
                    Kind.H1 -> mono(16, FontWeight.Bold)
                    Kind.H2 -> mono(14, FontWeight.Bold)
                    Kind.H3 -> mono(12, FontWeight.Bold)
                    else -> mono(12)
                },
            )
        }
    }
}

/** The status line above an opened document: what is shown, and the snapshot and live states. */
@Composable public fun StatusBlock(status: RecoverStatus) {
    // Merged and marked as a polite live region, so screen readers announce the status again when
    // it changes without interrupting.
    Column(
        modifier = Modifier.fillMaxWidth().testTag("recover-status")
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start,
    ) {
        // When nothing is marked as shown, the "SHOWING" line is omitted and only the state line
        // remains.
        status.shown?.let {
            Text(
                "SHOWING $it",
                color = Seq1.Teal,
                style = mono(10, FontWeight.Bold, Track.wide),
            )
        }
        // Both states sit on one ellipsised line so the block keeps a fixed height.
        Text(
            "SNAPSHOT ${status.snapshot} · LIVE ${status.fetched}",
            color = Seq1.Display.copy(alpha = 0.45f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = mono(10, track = Track.wide),
        )
    }
}
