/*
 * Compose UI for the sessions app: the session card and its action bar, a person's admin sheet,
 * the restore-stick card and the view-as overlay with its floating pill. SessionCard builds each
 * card from CardTitle, StatusLamp, TaskBadge and ActionBar, and its taps write into
 * SessionsViewModel. PersonSheet and the view-as pill call the server from coroutines launched on
 * a remembered scope, guard repeat taps with busy flags, and report the outcome in their own
 * state. RestoreStickPanel derives one StickPhase from the durable stick-write job and the armed
 * stick, then hands all its state and callbacks to ArmRestoreStick. RootScreen places the owner
 * screen, rebuilt on every ViewAs epoch, before ViewAsHost, which draws only while ViewAs.state
 * holds an active view and drives expiry, ring colour and countdown from a one-second clock.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.R4
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.CloseStage
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.DictatePhase
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.SessionRules
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.listEnvironments
import net.midevio.sessions.core.pauseGrants
import net.midevio.sessions.core.removePerson
import net.midevio.sessions.core.resumeGrants
import net.midevio.sessions.core.startSpace
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.vector.ImageVector
import java.io.IOException
import net.midevio.sessions.app.RestoreImageRefresh
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.app.recover.RestoreImageDownload
import net.midevio.sessions.app.recover.StickTarget
import net.midevio.sessions.core.ServerConfig
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import net.midevio.kit.ui.ModelBadge
import net.midevio.kit.ui.pulseAlpha
import net.midevio.sessions.core.HealTaskInfo
import net.midevio.sessions.core.StateFrame
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import kotlinx.coroutines.delay
import net.midevio.kit.ui.Lamp
import net.midevio.kit.ui.warmBreathe
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset

/**
 * Bordered row of action cells for one session. When chat is true the row opens with a hold cell
 * and a dictate cell; otherwise it opens with a terminal cell. The link and sunset cells slide in
 * horizontally only while entry.loginUrl is non-null or entry.rateLimited is set. The mosh and
 * close cells always end the row. IntrinsicSize.Min gives the row the height of its tallest cell,
 * so the Div separators stretch to the full height.
 */
@Composable
fun ActionBar(model: SessionsViewModel,
              entry: SessionEntry, stage: CloseStage?, pane: Pair<String, DictatePhase>?,
              onDictate: (SessionEntry) -> Unit) {
    // One 8% tint serves both the outer border and every Div separator, so lines inside and around
    // the row match.
    val divider = Seq1.Display.copy(alpha = 0.08f)
    val chat = SessionRules.isClaudeN(entry.name)
    Row(
        Modifier.padding(top = 12.dp).fillMaxWidth()
            .height(IntrinsicSize.Min).border(1.dp, divider, R4),
        verticalAlignment = Alignment.Top) {
        // The chat test comes from SessionRules applied to entry.name; it decides both this first
        // cell and whether the dictate cell follows.
        if (chat) ChatHoldCell(model, entry)
        else Cell(Ic.Terminal, "TERM", Seq1.Teal.copy(alpha = 0.6f)) {
            model.openTerminal(entry)
        }
        // Each divider is placed before the cell it separates, so no separator ever leads the row.
        if (chat) { Div(divider); DictateCell(entry, pane, onDictate) }
        // The divider sits inside AnimatedVisibility so that it appears and leaves together with
        // its cell instead of staying behind as a double line.
        AnimatedVisibility(visible = entry.loginUrl != null, enter = expandHorizontally() + fadeIn(), exit = shrinkHorizontally() + fadeOut()) {
            Div(divider)
            LinkCell(entry)
        }
        AnimatedVisibility(visible = entry.rateLimited, enter = expandHorizontally() + fadeIn(), exit = shrinkHorizontally() + fadeOut()) {
            Div(divider)
            SunsetCell(model)
        }
        // Mosh and close are not animated: they are present for every session.
        Div(divider)
        MoshCell(model, entry)
        Div(divider)
        CloseCell(model, entry, stage)
    }
}

/**
 * Title of a session card that turns into an inline editor when tapped. Names starting "heal-"
 * show as "healer:" plus the rest and names starting "pasn-" as "pasn:" plus the rest, so
 * "heal-42" shows "healer:42". Any other session shows displayName, falling back to entry.name
 * when it is null or blank. The editor commits through model.rename on the keyboard's Done action
 * or when focus leaves the field after it had focus. Escape closes the editor without renaming.
 */
@Composable
fun CardTitle(model: SessionsViewModel, entry: SessionEntry,
              displayName: String?) {
    val isH = entry.name.startsWith("heal-")
    val isP = entry.name.startsWith("pasn-")
    val display = when {
        isH -> "healer:${entry.name.removePrefix("heal-")}"
        isP -> "pasn:${entry.name.removePrefix("pasn-")}"
        displayName != null -> displayName.ifBlank { entry.name }
        else -> entry.name
    }
    // Healer and pasn sessions cannot be renamed.
    val renamable = !isH && !isP
    // Keyed on entry.name, so a card reused for a different session never starts in edit mode.
    var editing by remember(entry.name) { mutableStateOf(false) }
    if (editing) {
        // Remembered only inside the editing branch, so each new edit starts again from the
        // current label, or from the name when there is no label.
        var draft by remember { mutableStateOf(displayName ?: entry.name) }
        val focus = remember { FocusRequester() }
        // Stays false until the field has really been focused, so an unfocused report that arrives
        // before the requested focus lands does not commit the draft and close the editor.
        var focused by remember { mutableStateOf(false) }
        BasicTextField(
            value = draft,
            onValueChange = { draft = it },
            modifier = Modifier.tracksTextFocus().fillMaxWidth()
                .focusRequester(focus)
                .onFocusChanged {
                    // Leaving the field after it had focus commits the name.
                    if (it.isFocused) {
                        // Marks that focus arrived. From here on a focus loss counts as leaving
                        // the field.
                        focused = true
                    } else if (focused) {
                        // Renames with whatever is in the draft, even when it is unchanged.
                        model.rename(entry, draft)
                        editing = false
                    }
                }
                .onPreviewKeyEvent {
                    // Escape clears focused before closing, so the focus loss caused by removing
                    // the field takes the non-committing branch and the draft is discarded.
                    if (it.key == Key.Escape) {
                        focused = false
                        editing = false
                        // Returning true consumes Escape so it does not reach other key handlers.
                        true
                    } else false
                },
            textStyle = mono(12, FontWeight.Bold, Track.wide).copy(color = Seq1.Display),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                model.rename(entry, draft)
                editing = false
            }),
            singleLine = true,
            cursorBrush = SolidColor(Seq1.Teal),
        )
        // Keyed on Unit, so focus is requested once each time the editor enters composition; that
        // is what lets the focused flag become true.
        LaunchedEffect(Unit) { focus.requestFocus() }
    } else {
        // Healer titles are amber and pasn titles violet at 80%; all others use the plain display
        // colour.
        val tint = when {
            isH -> Seq1.Amber400.copy(alpha = 0.8f)
            isP -> Seq1.Violet400.copy(alpha = 0.8f)
            else -> Seq1.Display
        }
        // Only renamable titles get a click handler. Healer and pasn titles ignore taps.
        Text(
            display,
            if (renamable) Modifier.clickable { editing = true } else Modifier,
            color = tint,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = mono(12, FontWeight.Bold, Track.wide))
    }
}

/**
 * Admin sheet for one person. It shows a summary line and a status dot and, unless person.removed
 * is set, rows to pause or resume access, a chat-space card, a view-as card and a two-tap remove
 * link. Each action runs in a coroutine and writes its outcome to status and statusColor, which
 * StatusSlot shows. On success, pause, resume and remove also call host.refresh and then
 * onChanged(person.pubkey).
 */
@Composable
fun PersonSheet(
    host: AppHost,
    api: SessionsApi,
    wide: Boolean,
    person: Person,
    onChanged: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Scope tied to the sheet's composition; leaving the sheet cancels any request still running.
    val scope = rememberCoroutineScope()
    // Shared by pause, resume, view-as and remove, each of which checks it before launching.
    // Start-space checks it too, but it sets only spaceBusy, so the other actions can still run
    // while a space is starting.
    var busy by remember { mutableStateOf(false) }
    // An empty status shows nothing. Each action overwrites it with its own result.
    var status by remember { mutableStateOf("") }
    var statusColor by remember { mutableStateOf(Seq1.Display.copy(alpha = 0.5f)) }
    var confirmRemove by remember { mutableStateOf(false) }
    val removed = person.removed
    // The environment (chat space) that currently belongs to this person, reloaded per person.
    var space by remember(person.pubkey) { mutableStateOf<JsonObject?>(null) }
    var spaceBusy by remember { mutableStateOf(false) }

    // Finds this person's environment that is being created, booting or running; null on failure.
    suspend fun loadSpace() {
        val environments = runCatching {
            withContext(Dispatchers.IO) { api.listEnvironments() }
        }.getOrNull()
        space = environments?.let { json ->
            objs(json, "environments").firstOrNull { env ->
                s(env, "principal") == person.npub &&
                    setOf("creating", "booting", "running").contains(s(env, "status"))
            }
        }
    }

    // Loads the space when the sheet opens and again whenever a different person is shown.
    LaunchedEffect(person.pubkey) { loadSpace() }

    Column(
        Modifier
            .fillMaxSize()
            .background(Seq1.Stone900)
            .testTag("people-sheet")
    ) {
        // The header's back action only calls onBack; it does not wait for or cancel a running
        // request.
        RecoverHeader(person.name.uppercase(Locale.ROOT), "Back to people", "people-sheet-back", onBack)
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopCenter,
        ) {
            // On wide screens the content is capped at 720dp and centred by the TopCenter box. On
            // narrow screens it takes the full width. The column scrolls on its own.
            Column(
                (if (wide) Modifier.widthIn(max = 720.dp) else Modifier)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        summary(person),
                        Modifier
                            .weight(1f)
                            .testTag("people-summary"),
                        color = Seq1.Display.copy(alpha = 0.6f),
                        style = mono(11),
                    )
                    // The dot shows statusWord uppercased, but its colour comes from the original
                    // word passed to statusColour.
                    val word = statusWord(person)
                    StateDot(word.uppercase(Locale.ROOT), statusColour(word))
                }

                // A removed person keeps only the summary, the dot and the status slot; every
                // action below is hidden.
                if (!removed) {
                    // Pause is offered as soon as any open grant has status "live".
                    if (!removed && person.openGrants.any { it.status == "live" }) {
                        RecoverActionRow(null, { Text("LIVE ACCESS") }) {
                            RecoverLink("PAUSE ACCESS \u25b8", "people-pause") {
                                if (!busy) scope.launch {
                                    busy = true
                                    // On failure the exception message becomes the status, or
                                    // "FAILED" when the message is null, and the status turns the
                                    // error colour.
                                    runCatching { api.pauseGrants(person.pubkey) }
                                        .onSuccess {
                                            status = "ACCESS PAUSED"
                                            statusColor = Seq1.Display.copy(alpha = 0.5f)
                                            host.refresh()
                                            onChanged(person.pubkey)
                                        }
                                        .onFailure {
                                            status = it.message ?: "FAILED"
                                            statusColor = statusColour("error")
                                        }
                                    // Cleared after either outcome, so the buttons work again even
                                    // after a failure.
                                    busy = false
                                }
                            }
                        }
                    }
                    // Resume needs at least one dormant grant and no live grant, so the pause and
                    // resume rows never show at the same time.
                    if (!removed &&
                        person.openGrants.any { it.status == "dormant" } &&
                        person.openGrants.none { it.status == "live" }
                    ) {
                        RecoverActionRow(null, { Text("DORMANT ACCESS") }) {
                            RecoverLink("RESUME ACCESS \u25b8", "people-resume") {
                                if (!busy) scope.launch {
                                    busy = true
                                    runCatching { api.resumeGrants(person.pubkey) }
                                        .onSuccess {
                                            status = "ACCESS RESUMED"
                                            statusColor = Seq1.Display.copy(alpha = 0.5f)
                                            host.refresh()
                                            onChanged(person.pubkey)
                                        }
                                        .onFailure {
                                            status = it.message ?: "FAILED"
                                            statusColor = statusColour("error")
                                        }
                                    busy = false
                                }
                            }
                        }
                    }
                    // Shows the found space's status uppercased, or a start link when there is
                    // none.
                    RecoverCard("AGREEMENT AND CHAT SPACE", "people-space") {
                        val env = space
                        if (env != null) {
                            Text(s(env, "status").uppercase(Locale.ROOT), style = mono(11))
                        } else {
                            RecoverLink(
                                if (spaceBusy) "STARTING\u2026" else "START SPACE \u25b8",
                                "people-space-start",
                            ) {
                                // Needs both flags clear. After startSpace the space is reloaded
                                // whether the call succeeded or failed, so the card reflects what
                                // the server now lists. A success writes no status line.
                                if (!spaceBusy && !busy) scope.launch {
                                    spaceBusy = true
                                    runCatching { api.startSpace(person.npub) }
                                        .onFailure {
                                            status = it.message ?: "FAILED"
                                            statusColor = statusColour("error")
                                        }
                                    loadSpace()
                                    spaceBusy = false
                                }
                            }
                        }
                    }
                    // View-as only reports failures. It does not refresh the host or call
                    // onChanged.
                    RecoverCard("VIEW AS", "people-view-as") {
                        RecoverLink("VIEW AS ${person.name.uppercase(Locale.ROOT)} \u25b8", "people-view-as-open") {
                            if (!busy) scope.launch {
                                busy = true
                                runCatching { host.viewAs(person) }
                                    .onFailure {
                                        status = it.message ?: "FAILED"
                                        statusColor = statusColour("error")
                                    }
                                busy = false
                            }
                        }
                    }
                }

                // Rendered for removed people too, so the "REMOVED" result stays visible after the
                // action rows disappear.
                StatusSlot(status, "people-sheet-status", statusColor)

                if (!removed) {
                    // The first tap only changes the label to a confirmation. The second tap
                    // performs the removal.
                    val removeLabel = if (confirmRemove) {
                        "TAP AGAIN TO REMOVE " + person.name.uppercase(Locale.ROOT) + " FOR GOOD"
                    } else {
                        "REMOVE THIS PERSON \u25b8"
                    }
                    RecoverLink(removeLabel, "people-remove") {
                        // A second tap while busy does nothing and leaves the confirmation armed.
                        if (!confirmRemove) {
                            confirmRemove = true
                        } else if (!busy) {
                            scope.launch {
                                busy = true
                                runCatching { api.removePerson(person.pubkey) }
                                    .onSuccess {
                                        // On success the cached space is dropped along with the
                                        // person.
                                        space = null
                                        status = "REMOVED"
                                        statusColor = Seq1.Display.copy(alpha = 0.5f)
                                        host.refresh()
                                        onChanged(person.pubkey)
                                    }
                                    .onFailure {
                                        status = it.message ?: "FAILED"
                                        statusColor = statusColour("error")
                                    }
                                // The confirmation is disarmed after success or failure, so any
                                // further removal needs two taps again.
                                confirmRemove = false
                                busy = false
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The restore stick card: picks a USB stick, arms it and follows the stick write, which runs as a durable job.
 */
@Composable
fun RestoreStickPanel(
    host: AppHost,
    modifier: Modifier = Modifier,
    url: String = "${ServerConfig.baseUrl}/dr/restore-image/",
    key: String,
    enabled: Boolean,
    onDismiss: () -> Unit,
    title: String,
    label: String,
) {
    // Used both by the stick collector below and by the dismiss callback to cancel jobs outside
    // composition.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    /** The verified image's metadata, once it has been fetched. */
    var ptr by remember { mutableStateOf<RestoreImage.Pointer?>(null) }
    var fetching by remember { mutableStateOf(false) }
    var fetchErr by remember { mutableStateOf<String?>(null) }
    // One DurableJobs per host, kept across recompositions; its jobs flow is collected on the next
    // line.
    val jobs = remember(host) { DurableJobs.of(host) }
    /** The stick write among the durable jobs, if there is one. */
    val job = jobs.jobs.collectAsState().value.firstOrNull { it.kind == "stick-write" }
    // The stick armed by the user, or null. This value is what makes the phase Arming.
    var sheet by remember { mutableStateOf<StickTarget?>(null) }
    val armed = sheet
    // The phase is chosen in order. A running job is Busy even if a stick is armed. Otherwise an
    // armed stick is Arming, no job at all is Idle, a finished job with status Done is Done, and
    // any other finished status is Failed. For example, a stopped job with status Done and nothing
    // armed gives Done(subject, line).
    val phase = when {
        job != null && job.running -> StickPhase.Busy(job.line, job.fraction, job.subject)
        armed != null -> StickPhase.Arming(armed)
        job == null -> StickPhase.Idle
        job.status == DurableJobs.Status.Done -> StickPhase.Done(job.subject, job.line)
        else -> StickPhase.Failed(job.line)
    }
    // rememberUpdatedState lets the long-lived stick collector read the current phase and job
    // instead of the values captured when it started.
    val latestPhase by rememberUpdatedState(phase)
    val latestJob by rememberUpdatedState(job)
    // found holds the sticks attached right now. pick holds the id the user chose, which may no
    // longer be attached.
    var found by remember { mutableStateOf<List<StickTarget>>(emptyList()) }
    var pick by remember { mutableStateOf<String?>(null) }
    var pkgBusy by remember { mutableStateOf(false) }
    // Collects every stick id seen while the panel is open. It is never cleared, and the
    // LinkedHashSet keeps first-seen order and ignores repeats. It is a plain set rather than
    // state, so adding to it does not recompose.
    val catalogue = remember { LinkedHashSet<String>() }
    // Casts host to SessionsApp; any other AppHost would throw a ClassCastException here.
    val stickWriter = (host as SessionsApp).stickWriter
    // Raw disk writing is offered only when the client name is exactly "android".
    val rawDiskOk = host.clientName == "android"

    /**
     * Clears the pointer and starts fetching: the bundled key is enqueued on the app, any other key is downloaded.
     */
    fun fetchNow() {
        // Clearing ptr first hides the old image details while the new fetch runs. Setting
        // fetching to true starts the LaunchedEffect(fetching) lookup below, which happens on both
        // the enqueue and the download path.
        ptr = null
        fetching = true
        // A key equal to this fixed constant goes through RestoreImageRefresh and returns early;
        // every other key starts RestoreImageDownload.
        if (key == "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM=") {
            RestoreImageRefresh.enqueue(host as SessionsApp)
            return
        }
        RestoreImageDownload.start(host, key)
    }

    // Fetch once when the panel opens.
    LaunchedEffect(Unit) { fetchNow() }

    // Follows the attached sticks; a stick pulled during its write cancels that write.
    LaunchedEffect(stickWriter) {
        // Each emission replaces found and adds the new ids to catalogue. If the current phase is
        // Busy and the job's subject id is missing from the list, the job is cancelled in a new
        // coroutine on the panel scope, so the collector is not blocked.
        stickWriter.sticks.collect { sticks ->
            found = sticks
            catalogue.addAll(sticks.map { it.id })
            val running = latestJob
            if (running != null && latestPhase is StickPhase.Busy && sticks.none { it.id == running.subject }) {
                scope.launch { jobs.cancel(running) }
            }
        }
    }

    // A stick that still needs access cannot stay armed.
    LaunchedEffect(sheet) {
        // Clearing sheet moves the phase out of Arming as soon as an armed stick reports
        // needsAccess.
        if (sheet?.needsAccess == true) sheet = null
    }

    val download by RestoreImageDownload.state.collectAsState()
    var autoFetched by remember { mutableStateOf(false) }

    // When the download reaches Done, the pointer is read again for the same key. Other download
    // states leave ptr as it is.
    LaunchedEffect(download) {
        if (download is RestoreImageDownload.State.Done) ptr = RestoreImage.pointer(host, key)
    }

    // Runs on every change of fetching but works only when it turns true. Only IOException is
    // caught and its message stored; other exceptions are not caught here. The finally block
    // always marks autoFetched and clears fetching, and that change re-runs this effect, which
    // then returns at once.
    LaunchedEffect(fetching) {
        if (!fetching) return@LaunchedEffect
        fetchErr = null
        try {
            ptr = RestoreImage.pointer(host, key)
        } catch (e: IOException) {
            fetchErr = e.message
        } finally {
            autoFetched = true
            fetching = false
        }
    }

    val pointer = ptr
    // Only sticks that do not need access count as ready for the default choice.
    val ready = found.filter { !it.needsAccess }
    // The fallback is the picked stick if it is still attached, else the first ready stick, else
    // the first attached stick, else null. With found = [A needing access, B] and no pick, the
    // fallback is B.
    val fallback = found.firstOrNull { it.id == pick } ?: ready.firstOrNull() ?: found.firstOrNull()
    // Only Busy and Done carry a stick id; any other phase gives null.
    val jobStick = when (phase) { is StickPhase.Busy -> phase.stickId; is StickPhase.Done -> phase.stickId; else -> null }
    // An armed stick wins; otherwise the stick of the current write, if it is still attached.
    val chosen = when {
        phase is StickPhase.Arming -> phase.target
        // If the job's stick has been pulled, the choice drops to the fallback.
        jobStick != null -> found.firstOrNull { it.id == jobStick } ?: fallback
        else -> fallback
    }

    // All state stays in this panel; ArmRestoreStick reports choices back only through the
    // callbacks below.
    RecoverCard(title, "restore-stick", modifier) {
        ArmRestoreStick(
            host = host,
            label = label,
            phase = phase,
            pointer = pointer,
            stickWriter = stickWriter,
            target = chosen,
            rawDiskOk = rawDiskOk,
            enabled = enabled,
            fetching = fetching,
            fetchError = fetchErr,
            download = download,
            autoFetched = autoFetched,
            found = found,
            pick = pick,
            catalogue = catalogue,
            packaging = pkgBusy,
            onPackaging = { pkgBusy = it },
            onPick = { pick = it },
            onArm = { sheet = it },
            onFetch = { fetchNow() },
            onStart = { sheet = null },
            onDismiss = {
                job?.let { scope.launch { jobs.cancel(it) } }
                onDismiss()
            },
        )
    }
}

/**
 * Emits the owner screen, keyed on the current ViewAs epoch, and then ViewAsHost. ViewAsHost draws
 * nothing unless a view is active.
 */
@Composable
fun RootScreen(host: AppHost) {
    // A new view-as epoch rebuilds the owner's screen from scratch.
    key(ViewAs.epoch.collectAsState().value) {
        OwnerRootScreen(host)
    }
    ViewAsHost(host)
}

/** A tappable icon centred in a fixed 28dp touch target. */
@Composable
fun RowIcon(icon: ImageVector, contentDescription: String, tint: Color, size: Int, onClick: () -> Unit) {
    // The touch target is always 28dp; size scales only the icon inside it.
    Box(Modifier.size(28.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription, Modifier.size(size.dp), tint)
    }
}

/**
 * Card for one session. It picks a colour tone from the session name, origin and task session;
 * sets border and background from isActive, isSelected and isDimmed; runs its own pointer tracking
 * so a long press does not also count as a click; and lays out a title row, the raw name, a task
 * badge and the action bar.
 */
@Composable fun SessionCard(model: SessionsViewModel, entry: SessionEntry, frame: StateFrame, isSelected: Boolean, isActive: Boolean, isRunning: Boolean, info: HealTaskInfo?, stage: CloseStage?, isHeld: Boolean, pair: Pair<String, DictatePhase>?, onDictate: (String) -> Unit, isDimmed: Boolean = false, badgeNumber: Int? = null) {
    // The task session linked to this card by session_name; it selects the blue tone and the
    // primary task badge.
    val ts = frame.task_sessions.find { it.session_name == entry.name }
    val importance = entry.origin
    // First match wins: the "heal-" prefix, then the "pasn-" prefix or the exact name "seq1", then
    // the origin values, then a linked task session. A "heal-" session with a task session
    // therefore still gets the amber tone.
    val tone = when {
        entry.name.startsWith("heal-") -> toneFor(0.20f, 0.40f, 0.02f, 0.03f, Seq1.Amber500)
        entry.name.startsWith("pasn-") || entry.name == "seq1" -> toneFor(0.20f, 0.40f, 0.02f, 0.03f, Seq1.Violet500)
        importance == "owner-inbox" -> toneFor(0.35f, 0.55f, 0.03f, 0.05f, Seq1.Pink400)
        importance == "parked-task-resolved" -> toneFor(0.12f, 0.30f, 0.01f, 0.02f, Seq1.Orange400)
        importance == "parked-task" -> toneFor(0.35f, 0.55f, 0.03f, 0.05f, Seq1.Orange400)
        ts != null -> toneFor(0.20f, 0.40f, 0.02f, 0.03f, Seq1.Blue500)
        else -> CardTone(Seq1.Display.copy(alpha = 0.10f), Seq1.Teal.copy(alpha = 0.50f), Seq1.Display.copy(alpha = 0.02f), Seq1.Teal.copy(alpha = 0.03f))
    }
    // The label shown by CardTitle; null means the raw name is used.
    val label = frame.labels[entry.name]
    // Only the active card animates; every other card uses a constant 1.
    val pulse = if (isActive) pulseAlpha(1100, 0.55f) else 1f

    // Written by the pointer tracker and read by the click handler. Both are per-card state.
    var didLongPress by remember { mutableStateOf(false) }
    var isTouched by remember { mutableStateOf(false) }

    // An active card's border is teal with alpha 0.4 plus half the pulse, so a pulse of 1 gives
    // 0.9. Otherwise selected, then dimmed, then the plain tone border apply.
    val borderColor = if (isActive) {
        Seq1.Teal.copy(alpha = 0.4f + pulse * 0.5f)
    } else if (isSelected) {
        tone.borderSelected
    } else if (isDimmed) {
        // A dimmed card uses the selected border at 60% of its alpha.
        tone.borderSelected.copy(alpha = tone.borderSelected.alpha * 0.6f)
    } else {
        tone.border
    }
    // The order differs from the border: here selection beats activity, while for the border
    // activity beats selection.
    val effectiveBgAlpha = when {
        isSelected -> tone.bgSelected
        isDimmed -> tone.bgSelected.copy(alpha = tone.bgSelected.alpha * 0.6f)
        isActive -> Seq1.Teal.copy(alpha = 0.05f)
        else -> tone.bg
    }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(effectiveBgAlpha, R4)
                .border(1.dp, borderColor, R4)
                // Tracks touches and long presses so the click handler can ignore a long press.
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) {
                            val down = awaitFirstDown(pass = androidx.compose.ui.input.pointer.PointerEventPass.Initial)
                            // Every new touch resets the long-press flag, so a long press only
                            // suppresses the click that ends that same gesture.
                            didLongPress = false
                            isTouched = true
                            val longPressVelocityTracker = androidx.compose.ui.input.pointer.util.VelocityTracker()
                            longPressVelocityTracker.addPosition(down.uptimeMillis, down.position)
                            val startUptime = down.uptimeMillis
                            val startPosition = down.position
                            var cancelled = false
                            var up: androidx.compose.ui.input.pointer.PointerInputChange? = null

                            while (true) {
                                val event = awaitPointerEvent(pass = androidx.compose.ui.input.pointer.PointerEventPass.Initial)
                                // When every pointer has lifted, the gesture ends here before the
                                // primary pointer's own release check further down.
                                val anyPressed = event.changes.any { it.pressed }
                                if (!anyPressed) {
                                    isTouched = false
                                    break
                                }
                                // Follows the pointer that started the gesture, or the first
                                // change when that pointer is not in this event.
                                val primary = event.changes.firstOrNull { it.id == down.id } ?: event.changes.first()
                                val heldMs = (primary.uptimeMillis - startUptime).toDouble()
                                val moved = primary.position - startPosition
                                val distSq = moved.x * moved.x + moved.y * moved.y
                                // Distances are in pixels: 14dp multiplied by density. Holding for
                                // at least 600ms while staying within that radius flags a long
                                // press.
                                val escapeRadius = 14.0 * density
                                val escapeRadiusSq = escapeRadius * escapeRadius
                                if (!didLongPress && heldMs >= 600 && distSq <= escapeRadiusSq) {
                                    didLongPress = true
                                }

                                longPressVelocityTracker.addPosition(primary.uptimeMillis, primary.position)
                                // After a long press the loop stops tracking; the later release
                                // still reaches clickable, which sees didLongPress and does
                                // nothing.
                                if (didLongPress) {
                                    cancelled = true
                                    break
                                }
                                // Moving beyond 20dp with a velocity that is more vertical than
                                // horizontal ends tracking as cancelled. Mostly horizontal
                                // movement keeps tracking.
                                val threshold = 20 * density
                                val thresholdSq = threshold * threshold
                                if (distSq > thresholdSq) {
                                    val velocity = longPressVelocityTracker.calculateVelocity()
                                    val isVertical = kotlin.math.abs(velocity.y) > kotlin.math.abs(velocity.x)
                                    if (isVertical) {
                                        cancelled = true
                                        break
                                    }
                                }
                                // This is reached only while another pointer is still pressed,
                                // because a full release already left the loop at the anyPressed
                                // check.
                                if (!primary.pressed) {
                                    up = primary
                                    break
                                }
                            }
                            isTouched = false
                            if (!cancelled && up != null) up.consume()
                        }
                    }
                }
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { 
                    // A normal tap opens the detail view on this session and asks the model for
                    // fresh status.
                    if (!didLongPress) {
                        model.view = "detail"
                        model.activeSession = entry
                        model.refreshStatus() 
                    } 
                }
                .padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Row 1: Task content
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A badge number, when given, replaces the chevron and turns teal on the selected
                // card.
                if (badgeNumber != null) {
                    Text(badgeNumber.toString(), style = mono(11), color = if (isSelected) Seq1.Teal else Seq1.Display.copy(alpha = 0.45f))
                } else {
                    Text("›", style = mono(11), color = Seq1.Display.copy(alpha = 0.30f))
                }
                Spacer(Modifier.width(6.dp))
                // The title takes the remaining width, so the badges and the lamp on the right
                // keep their size.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { CardTitle(model, entry, label) }
                Spacer(Modifier.width(8.dp))
                NewBadge(isActive)
                val modelName = frame.models[entry.name]
                // The model badge shows only for a model that has a colour in Seq1. Otherwise
                // names matching SessionRules.HUMAN get a harness tag, and all others get neither.
                if (modelName != null && Seq1.modelColour(modelName) != null) { ModelBadge(modelName) }
                else if (SessionRules.HUMAN.matches(entry.name)) { HarnessTag(entry) }
                Spacer(Modifier.width(10.dp))
                // The lamp is told the session is offline whenever isRunning is false.
                StatusLamp(model, entry, frame, !isRunning, isHeld, pair)
                
                // Relative age of the session, refreshed by the view model's clock.
                val now by model.clock.collectAsStateWithLifecycle()
                // A created value that fails to parse gives an empty age, and negative ages count
                // as 0. Integer division rounds down: 90s shows "1m ago", 5400s shows "1h ago" and
                // 172800s shows "2d ago".
                val age = runCatching { Instant.parse(entry.created).toEpochMilli() }.getOrNull()?.let { createdMs ->
                    val duration = (now - createdMs) / 1000
                    val seconds = if (duration < 0) 0 else duration
                    if (seconds < 60) "${seconds}s ago"
                    else if (seconds < 3600) "${seconds / 60}m ago"
                    else if (seconds < 86400) "${seconds / 3600}h ago"
                    else "${seconds / 86400}d ago"
                } ?: ""
                // The fixed 56dp width keeps titles aligned across cards whatever the age text is.
                Text(age, style = mono(10), color = Seq1.Display.copy(alpha = 0.30f), textAlign = TextAlign.End, maxLines = 1, modifier = Modifier.width(56.dp).padding(start = 8.dp))
            }

            // Row 2: Session name (monospaced, indented to the title), visible only when a distinct label is shown
            Text(
                entry.name,
                style = mono(9),
                color = Seq1.Display.copy(alpha = 0.30f),
                modifier = Modifier.padding(start = 16.dp).alpha(if (label != null && label != entry.name && !entry.name.startsWith("heal-") && !entry.name.startsWith("pasn-")) 1f else 0f)
            )

            // Row 3: Flags (Task badges)
            if (ts != null) { TaskBadge("${ts.task_system}:${ts.task_id}".uppercase(), Seq1.Teal, isPrimary = true) }
                else if (info != null && entry.name.startsWith("heal-")) { TaskBadge("${info.system}: ${info.title}", Seq1.Amber400, isPrimary = false, isAlert = true) }

            // Row 4: Actions (Inline)
            ActionBar(model, entry, stage, pair) { onDictate(it.name) }
        }
    }

/** A small state icon: a check when done, a spinner while working, the given icon otherwise; clickable when idle or errored. */
@Composable
fun StateIcon(
    icon: ImageVector,
    contentDescription: String,
    state: String,
    onClick: () -> Unit,
) {
    // Taps are enabled only for "idle" and "error". "working", "done" and any unknown state ignore
    // taps, though an unknown state still shows the plain icon.
    Box(
        Modifier.size(28.dp).clickable(
            enabled = state == "idle" || state == "error",
            onClick = onClick,
        ),
        contentAlignment = Alignment.Center,
    ) {
        // One 14dp modifier is shared by the icon and the spinner, so switching state does not
        // change the size.
        val size = Modifier.size(14.dp)
        when (state) {
            "done" -> Icon(Ic.Check, contentDescription, size, tint = Seq1.Teal)
            "error" -> Icon(icon, contentDescription, size, tint = Seq1.Red400)
            "working" -> CircularProgressIndicator(
                modifier = size,
                color = Seq1.Display.copy(alpha = 0.4f),
                strokeWidth = 1.5.dp,
                trackColor = Color.Transparent,
                strokeCap = StrokeCap.Butt,
            )
            else -> Icon(icon, contentDescription, size, tint = Seq1.Display.copy(alpha = 0.4f))
        }
    }
}

/** Per-session status lamp: dictation phase first, then connection, then session activity. */
@Composable
fun StatusLamp(
    model: SessionsViewModel,
    entry: SessionEntry,
    frame: StateFrame,
    offline: Boolean,
    quiet: Boolean,
    dictation: Pair<String, DictatePhase>?,
) {
    val name = entry.name
    // The offline lamp waits 1.5s. Because the effect restarts on every change of offline, a
    // reconnect inside that time cancels the delay and the lamp never shows as not connected.
    var lampWentOffline by remember { mutableStateOf(false) }
    LaunchedEffect(offline) {
        if (offline) {
            delay(1_500L)
            lampWentOffline = true
        } else {
            lampWentOffline = false
        }
    }
    when {
        // A dictation phase applies only when the pair names this session; another session's
        // dictation falls through to the checks below.
        dictation?.takeIf { it.first == name }?.second == DictatePhase.RECORDING ->
            Lamp(Seq1.Amber400, warmBreathe(), label = "recording")
        dictation?.takeIf { it.first == name }?.second == DictatePhase.BUSY ->
            Lamp(Seq1.Green400, pulseAlpha(period = 500), label = "sending dictation")
        dictation?.takeIf { it.first == name }?.second == DictatePhase.ERROR ->
            Lamp(Seq1.Red400, pulseAlpha(period = 400), persistent = true, label = "dictation failed")
        lampWentOffline ->
            Lamp(Seq1.Amber400, pulseAlpha(), persistent = true, dark = true, label = "not connected")
        // A working session shows the tappable force-idle lamp only when not quiet. A quiet
        // working session skips the blocked check and ends at the steady idle lamp.
        frame.activity[name] == "working" && !quiet ->
            Box(
                Modifier.size(6.dp).clickable(
                    onClickLabel = "Force idle",
                ) { model.forceSessionIdle(entry) },
            ) {
                Lamp(Seq1.Teal, pulseAlpha(), label = "working")
            }
        frame.activity[name] == "blocked" ->
            Lamp(Seq1.Amber400, dark = true, label = "waiting for you")
        else -> Lamp(Seq1.Teal, label = "idle", steady = true)
    }
}

/** Mono micro-label on the accent's 5% wash, optionally uppercased. */
@Composable
fun TaskBadge(
    text: String,
    color: Color,
    isPrimary: Boolean,
    isAlert: Boolean = false,
) {
    // The text is uppercased only when isPrimary is set. isAlert chooses Track.wide over
    // Track.widest for the letter spacing.
    Row(
        modifier = Modifier.padding(top = 6.dp)
            .fillMaxWidth()
            .background(color.copy(alpha = 0.05f), R4)
            .border(1.dp, color.copy(alpha = 0.3f), R4)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 4dp dot at 60% of the accent leads the text.
        Box(
            Modifier.size(4.dp).background(color.copy(alpha = 0.6f), CircleShape),
        )
        Spacer(Modifier.width(4.dp))
        Text(
            if (isPrimary) text.uppercase() else text,
            color = color.copy(alpha = 0.7f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = mono(9, track = if (isAlert) Track.wide else Track.widest),
        )
    }
}

/**
 * Full-screen overlay shown while viewing as another principal: it roots the
 * tree at that principal, rings the screen in the viewed colour and shows the pill.
 */
@Composable
fun ViewAsHost(host: AppHost) {
    // With no active view the function returns before composing anything, so the overlay and its
    // clock exist only during a view.
    val active by ViewAs.state.collectAsState()
    val target = active ?: return
    val scope = rememberCoroutineScope()
    // Local clock in seconds, reseeded from the wall clock for every new view.
    var nowSeconds by remember(target.viewId) {
        mutableStateOf(System.currentTimeMillis() / 1000)
    }
    // Ticks once a second for as long as this view is shown; a new viewId restarts the loop.
    LaunchedEffect(target.viewId) {
        while (true) {
            delay(1_000L)
            nowSeconds = System.currentTimeMillis() / 1000
        }
    }
    // Ends the view locally once its time is up.
    LaunchedEffect(target.expiresAt, nowSeconds) {
        // The check uses <= 0, so the view ends at expiresAt itself. With a 1 s tick it can end up
        // to one second late.
        if (target.expiresAt - nowSeconds <= 0) ViewAs.clear(backendViewerName())
    }
    // Clears the view locally first, so the overlay disappears at once, and then asks the server
    // to end it. When host.viewAs(null, 0) returns null, a bulletin reports the failure; the local
    // state stays cleared either way.
    fun revert() {
        ViewAs.clear(backendViewerName())
        scope.launch {
            if (host.viewAs(null, 0) == null) {
                host.showBulletin("Couldn't reach the server to revert view-as.")
            }
        }
    }
    // System back always reverts the view rather than going back inside the viewed screen.
    PlatformBackHandler { revert() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Seq1.Stone900, RectangleShape)
            .testTag("view-as-host"),
    ) {
        // Keyed on the viewId so the whole tree remounts for each new view.
        key(target.viewId) {
            // The principal's own screen; its back action also ends the view.
            PrincipalRoot(host = host, onBack = ::revert, active = true)
        }
        // A 1dp edge ring in the viewed colour at 55%.
        Box(
            modifier = Modifier.fillMaxSize()
                .border(1.dp, target.colour(nowSeconds).copy(alpha = 0.55f), RectangleShape)
                .testTag("view-as-edge"),
        )
        // The pill gets the same nowSeconds, which keeps its countdown in step with expiry.
        ViewAsPill(host, target, nowSeconds)
    }
}

/** The floating identity pill: who you are viewing as and, while acting, how much longer you
 *  have. Tapping opens the view-as sheet; holding the pill goes straight back. */
@Composable
fun BoxScope.ViewAsPill(
    host: AppHost, va: ViewAs.Active, now: Long,
) {
    // Long-click exit and act submission run here, outside composition.
    val scope = rememberCoroutineScope()
    // Sheet and act-flow state start over for every new view.
    var sheetOpen by remember(va.viewId) { mutableStateOf(false) }
    var actArmed by remember(va.viewId) { mutableStateOf(false) }
    var actReason by remember(va.viewId) { mutableStateOf("") }
    var actError by remember(va.viewId) { mutableStateOf("") }
    var actSubmitting by remember(va.viewId) { mutableStateOf(false) }
    // Drag offset. Survives recomposition so a clock tick does not reset the drag.
    val offset = remember { mutableStateOf(IntOffset.Zero) }
    val accent = va.colour(now)
    // The first word of the label, or "them" when that word is blank; a label "first second" gives
    // "first".
    val who = va.label.substringBefore(' ').ifBlank { "them" }
    Box(
        Modifier.align(Alignment.BottomStart).navigationBarsPadding()
            .padding(start = 14.dp, bottom = 18.dp).offset { offset.value }
            .pointerInput(Unit) {
                // Each drag delta is truncated to whole pixels and added to the offset, and the
                // change is consumed so the drag does not also reach other handlers.
                detectDragGestures(
                    onDrag = { change, delta ->
                        change.consume()
                        offset.value = IntOffset(
                            offset.value.x + delta.x.toInt(), offset.value.y + delta.y.toInt(),
                        )
                    },
                )
            }
            .border(2.dp, accent, RoundedCornerShape(24.dp))
            .background(Seq1.Stone950, RoundedCornerShape(24.dp))
            .combinedClickable(
                onLongClick = { scope.launch { host.exitViewAs() } },
                onClick = { sheetOpen = true },
            )
            .padding(start = 5.dp, top = 5.dp, end = 12.dp, bottom = 5.dp)
            .semantics { contentDescription = va.pillDescription }
            .testTag("view-as-pill"),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(
                Modifier.size(26.dp).background(accent, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The initial sits on the accent in the pill's dark colour.
                Text(va.initials, Modifier.testTag("view-as-initials"), Seq1.Stone950, style = mono(10, FontWeight.Bold))
            }
            // While actUntil is later than now the pill shows the acting countdown; otherwise it
            // shows "Support" for support mode and "Preview" for any other mode.
            Text(
                if (va.actUntil > now) "Acting · ${countdown(va.actUntil, now)}"
                else if (va.mode == "support") "Support" else "Preview",
                Modifier.testTag("view-as-pill-text"), accent, style = mono(11, FontWeight.Bold),
            )
        }
    }

    if (sheetOpen) {
        // Tapping the scrim closes the sheet and disarms the act flow, but keeps the reason and
        // error typed so far.
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f), RectangleShape)
                .clickable { sheetOpen = false; actArmed = false }
                .testTag("view-as-scrim"),
        )
        Column(
            Modifier.align(Alignment.BottomCenter).widthIn(max = 520.dp).fillMaxWidth().navigationBarsPadding()
                .background(Seq1.Stone900, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .border(1.dp, accent.copy(alpha = 0.6f), RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .clickable(enabled = false) {}
                .padding(16.dp)
                .testTag("view-as-sheet"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Viewing as ${va.label}", Modifier.testTag("view-as-title"), Seq1.Display.copy(alpha = 0.9f), style = mono(13, FontWeight.Bold))
            // The mode in words: what you can do here.
            Text(
                when {
                    va.actUntil > now -> "Acting as them · ${countdown(va.actUntil, now)} left · every action is logged"
                    va.mode == "support" -> "Support · their own space, read-only"
                    else -> "Preview · your box, through their access, read-only"
                },
                Modifier.testTag("view-as-mode"),
                accent,
                style = mono(11),
            )

            // The sheet has two states: the normal options, or the act confirmation once actArmed
            // is set.
            if (!actArmed) {
                PButton("← BACK TO ME", testTag = "view-as-back", accent = Seq1.Teal,
                    onClick = {
                        sheetOpen = false
                        scope.launch { host.exitViewAs() }
                    })
                // No second act while an acting window is still open.
                if (!(va.actUntil > now)) {
                    // Arming clears any earlier error so the confirmation starts clean.
                    PButton("ACT AS ${who.uppercase()}…", testTag = "view-as-act", accent = ViewAs.ACTING,
                        onClick = {
                            actArmed = true
                            actError = ""
                        })
                }
                Text("Tip: hold the pill to go straight back.", color = Seq1.Display.copy(alpha = 0.45f), style = mono(10))
            } else {
                Text("Act as $who?", color = Seq1.Display.copy(alpha = 0.9f), style = mono(13, FontWeight.Bold))
                Text("You will be able to send and close chats as $who. It is logged with your reason, and ends after 15 minutes or when you go back.", color = Seq1.Display.copy(alpha = 0.7f), style = mono(11))
                PField(actReason, { actReason = it }, "Reason, e.g. they asked me to fix a stuck chat",
                    testTag = "view-as-reason")
                if (actError.isNotBlank()) Text(actError, Modifier.testTag("view-as-problem"), Seq1.Amber300, style = mono(11))
                // At least 10 characters after trimming; "  stuck  " is 5 and keeps the confirm
                // button disabled.
                val reasonOk = actReason.trim().length >= 10
                PButton("ACT AS ${who.uppercase()}", enabled = !actSubmitting && reasonOk,
                    testTag = "view-as-act-confirm", accent = ViewAs.ACTING, onClick = {
                        // One tap, one request: the button stays disabled until the answer is in.
                        actSubmitting = true
                        scope.launch {
                            // A null answer counts as success and closes the sheet. Any other
                            // value is shown as the problem, with the sheet and reason left in
                            // place so the user can retry.
                            val problem = host.actAs(actReason.trim())
                            actSubmitting = false
                            if (problem == null) {
                                actArmed = false
                                sheetOpen = false
                            } else {
                                actError = problem
                            }
                        }
                    })
                // Leaving the confirmation keeps the typed reason and clears only the error.
                PButton("STAY READ-ONLY", testTag = "view-as-stay", accent = Seq1.Display.copy(alpha = 0.6f),
                    onClick = { actArmed = false; actError = "" })
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}
