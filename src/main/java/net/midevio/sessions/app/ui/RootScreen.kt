/*
 * Builds the app's root screen: a session list, plus a resizable side pane on wide windows, with
 * many screens that slide in from the right over both. Whether each screen is open is held either
 * in ScreenNav state or in booleans remembered here. Header buttons, the model's effects and the
 * back handlers flip these flags, and each AnimatedVisibility reads one of them. The view model
 * supplies selection, panes, prefs and connection state, and SideEffects tell it the layout after
 * every composition. Pane widths are kept in the "ui" preferences store through the dividers'
 * callbacks, and startDictation is the shared entry point for voice dictation.
 */
package net.midevio.sessions.app.ui

import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Haptic
import net.midevio.kit.ui.Kit
import net.midevio.kit.ui.R4
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.Shortcuts
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.app.voice.DictatePhase
import net.midevio.sessions.app.voice.Purpose
import net.midevio.sessions.app.voice.Recorder
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.SessionRules

// At or above this width the list and the pane sit side by side.
val WideMinWidth = 768.dp

// At or above this width a chat session shows chat and terminal next to each other.
val TriMinWidth = 1500.dp

// Bottom inset that keeps pane content clear of the launch button.
val FabClearance = 72.dp

/**
 * Bounds for the list column in wide layout. The upper bound is capped again at half the window
 * width below, so on a 1000 dp window the list can grow to 500 dp, not 640.
 */
val ListMinWidth = 240.dp
val ListMaxWidth = 640.dp

/**
 * Fills the side pane when no session is selected. The model's visible list only decides which
 * message shows. With nothing visible it says how to start a session and draws a slightly brighter
 * frame (alpha 0.1 rather than 0.08). Otherwise it points the user to the list.
 */
@Composable
fun EmptyPane(model: SessionsViewModel) {
    // Collected here, so the message switches as soon as the visible list empties or fills,
    // without the caller passing anything in.
    val visible by model.visible.collectAsStateWithLifecycle()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .border(1.dp, Seq1.Display.copy(alpha = if (visible.isEmpty()) 0.1f else 0.08f), RectangleShape)
                .padding(horizontal = 40.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (visible.isEmpty()) {
                Text(
                    "NO ACTIVE SESSIONS",
                    color = Seq1.Display.copy(alpha = 0.25f),
                    style = mono(10, tracking = Track.x25),
                )
                // This spacer, the 1 dp box and the spacer after it draw a thin rule between the
                // two lines of text.
                Spacer(Modifier.height(10.dp))
                Box(
                    Modifier
                        .width(160.dp)
                        .height(1.dp)
                        .background(Seq1.Display.copy(alpha = 0.08f), RectangleShape)
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    "HOLD THE LAUNCH BUTTON TO START ONE",
                    color = Seq1.Display.copy(alpha = 0.25f),
                    style = mono(10, tracking = Track.x2),
                )
            } else {
                // The arrow points toward the list column, which sits to the left of this pane in
                // wide layout.
                Text(
                    "\u2190 SELECT A SESSION",
                    color = Seq1.Display.copy(alpha = 0.2f),
                    style = mono(10, tracking = Track.x25),
                )
            }
        }
    }
}

/**
 * Root composable. It collects the model's and stores' state, starts the long-running effects,
 * lays out the main column, then declares the overlays inside the same box. Overlays declared
 * later draw on top of earlier ones.
 */
@Composable
fun OwnerRootScreen(host: AppHost) {
    // The initializer runs only when the ViewModelStoreOwner has no model yet, so host is captured
    // at first creation and the model outlives recomposition.
    val model: SessionsViewModel = viewModel { SessionsViewModel(host) }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val region = ActiveRegion.region.collectAsStateWithLifecycle()

    val selected = model.selected.collectAsStateWithLifecycle()
    val overlay = model.overlay.collectAsStateWithLifecycle()
    val prefs by model.prefs.collectAsStateWithLifecycle()
    model.pane.collectAsStateWithLifecycle()
    val panes = model.panes.collectAsStateWithLifecycle()
    val dictation = VoiceActions.dictation.collectAsStateWithLifecycle()
    val toast = VoiceActions.toast.collectAsStateWithLifecycle()

    // This flag and the other remember'd flags below reset whenever this composable leaves
    // composition. The ScreenNav flags are held outside it.
    val showFilter = remember { mutableStateOf(false) }
    val recordings = ScreenNav.recordings
    val account = ScreenNav.account
    val showSettings = remember { mutableStateOf(false) }
    val showAbout = remember { mutableStateOf(false) }
    // Non-null while the link screen is open. The string is handed to LinkScreen, and setting it
    // back to null closes the screen.
    val linkTarget = remember { mutableStateOf<String?>(null) }
    val showDebug = remember { mutableStateOf(false) }
    val showRestore = remember { mutableStateOf(false) }

    // Rescue Pack relay, rebuilt whenever the host changes.
    val relay = remember(host) {
        // The host must be a SessionsApp, or this cast throws on first composition. The lambda
        // builds the relay's signer (the device's identity) each time it signs in.
        RescueRelay((host as SessionsApp).http, { hostSigner(host) })
    }

    // These come from ScreenNav, so code outside this composable can open and close these screens
    // too. observeEffects receives them for that.
    val queues = ScreenNav.queues
    val gates = ScreenNav.gates
    val gateFocus = ScreenNav.gateFocus
    // May be null before the first fetch; the header then shows a gate count of 0.
    val gateList = GatesStore.gates.collectAsStateWithLifecycle()
    val gatesPoke by GatesStore.poke.collectAsStateWithLifecycle()
    // Runs on first composition and again on each change of poke, so any poke triggers a fresh
    // gate fetch.
    LaunchedEffect(gatesPoke) { model.refreshGates() }

    val notes = ScreenNav.notes
    // The screens only the menu, the keys and the links open.
    val recover = ScreenNav.recover
    val rescue = ScreenNav.rescue
    val cosign = ScreenNav.cosign
    val people = ScreenNav.people
    val signFocus = ScreenNav.signFocus
    // Remembered locally, so the flag starts unarmed again each time this screen re-enters
    // composition.
    val selectionPrimed = remember { mutableStateOf(false) }
    // A new selection closes the gates and notes panes.
    LaunchedEffect(selected.value) {
        // The first selection only arms the flag, so a selection already present on first
        // composition, or the first one the model makes by itself after a cold start (a gate link
        // opened the app), does not close gates or notes panes restored from ScreenNav. Every later
        // change of selection closes them.
        if (!selectionPrimed.value) {
            // Stays false while the selection is null, so arming waits for the first non-null
            // selection. For example, null to "a" only arms the flag; "a" to "b", or "b" to null,
            // then closes the panes.
            selectionPrimed.value = selected.value != null
        } else {
            gates.value = false
            gateFocus.value = null
            notes.value = false
        }
    }

    // The unread count goes to the header next to the notes button.
    val unread = NotesStore.unread.collectAsStateWithLifecycle()
    val notesPoke by NotesStore.poke.collectAsStateWithLifecycle()
    // Same pattern as the gates poke: the effect runs at first composition and again on every
    // poke.
    LaunchedEffect(notesPoke) { model.refreshNotes() }
    // While the screen is up, gates and notes are fetched again every minute (every 5 s while
    // they fail), so the header's counts stay current without a push.
    LaunchedEffect(Unit) { pollGates(model) }
    LaunchedEffect(Unit) { pollNotes(model) }

    // Keyed on Unit, so startup runs once each time this screen enters composition; a new host
    // does not rerun it.
    LaunchedEffect(Unit) { host.startup() }

    // Handed to attachDropped as a state holder, not a value, so that function can set it while
    // attaching.
    val attaching = remember { mutableStateOf(false) }
    // Reading the value here makes the effect below restart on every open and close, and each
    // restart persists the flag.
    val recordingsOpen = recordings.value
    LaunchedEffect(recordingsOpen) { ScreenNav.persist(recordings) }
    // While recordings are open the launch button records; closing them returns it to launching.
    syncRecordMode(recordings)

    // Forwards each change of the dictation value to VoiceActions. Because the effect is keyed on
    // the value, an equal value set twice in a row is forwarded only once.
    LaunchedEffect(dictation.value) { VoiceActions.onDictationChanged(dictation.value) }

    // The same callback goes to SessionList in both layouts.
    val onDictate: (String) -> Unit = { startDictation(it) }
    val dropHover = remember { mutableStateOf(false) }
    // Launched in this screen's composition scope, so an attach still running is cancelled if the
    // screen leaves composition.
    val onDropped: (List<Uri>) -> Unit = { uris ->
        scope.launch { model.attachDropped(uris, attaching) }
    }

    // The model receives the state holders themselves, not their current values, so it can open
    // and close these screens. The effect is started once, keyed on Unit.
    LaunchedEffect(Unit) {
        model.observeEffects(
            focusManager, recordings, account, queues, gates, notes,
            showSettings, showRestore, selected, gateFocus, showAbout, linkTarget,
        )
    }
    // Also started once per entry into composition.
    LaunchedEffect(Unit) { model.bindHost(host) }

    // BoxWithConstraints supplies maxWidth. Because it is a Box, the overlays declared after the
    // Column stack over the main column.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Seq1.Stone900, RectangleShape)
            .fileDropTarget(onHover = { dropHover.value = it }, onDrop = { onDropped(it) })
    ) {
        // For example, an 800 dp window is wide and a 700 dp window is not.
        val wide = maxWidth >= WideMinWidth
        // Read here, since the rows below cannot reach the constraints' receiver.
        val maxWidth = maxWidth
        // SideEffect runs after each composition that is applied, so the model hears about the
        // layout only once that layout has been committed.
        SideEffect { model.setWide(wide) }
        // Multi-pane needs both a wide layout and the model's panes state to be active.
        val multi = wide && panes.value.active
        SideEffect { model.onLayout(maxWidth, wide, multi, selected.value) }

        val fullscreen = model.fullscreen.collectAsStateWithLifecycle()
        val connected = model.connected.collectAsStateWithLifecycle()
        val offlineShown = remember { mutableStateOf(false) }
        // Set from an effect, so the header's online flag follows connection changes one
        // composition late and starts as online.
        LaunchedEffect(connected.value) { offlineShown.value = !connected.value }

        // While something covers the main column, hide it from accessibility.
        val covered = selected.value != null && (if (wide) fullscreen.value else overlay.value) ||
            recordings.value || account.value || queues.value ||
            recover.value || cosign.value || people.value || signFocus.value != null ||
            !wide && (gates.value || notes.value) ||
            showSettings.value || showAbout.value || showRestore.value || showDebug.value ||
            linkTarget.value != null

        // An empty clearAndSetSemantics block removes the semantics of the column and everything
        // in it, so screen readers skip it while an overlay covers it.
        Column(
            Modifier
                .fillMaxSize()
                .then(if (covered) Modifier.clearAndSetSemantics { } else Modifier)
        ) {
            // The header's callbacks only flip flags here; each flag's AnimatedVisibility below,
            // or the side pane on wide layout, does the opening.
            Header(
                { showFilter.value = true },
                { recordings.value = true },
                { account.value = true },
                wide,
                !offlineShown.value,
                { queues.value = true },
                gateList.value?.size ?: 0,
                {
                    // Opening gates from the header clears any focused gate. On wide layout it
                    // also closes notes, since both use the same side pane.
                    gateFocus.value = null
                    if (wide) notes.value = false
                    gates.value = true
                },
                unread.value,
                {
                    // The reverse of the gates button: on wide layout opening notes closes gates
                    // and clears the gate focus.
                    if (wide) {
                        gates.value = false
                        gateFocus.value = null
                    }
                    notes.value = true
                },
                { showSettings.value = true },
                { showDebug.value = true },
            )

            // Rebuilt only when the host changes.
            val jobs = remember(host) { DurableJobs.of(host) }
            // The bar's second argument opens settings.
            DurableJobBar(jobs, { showSettings.value = true })

            if (wide) {
                // The store and the two saved values are read once, when wide layout first
                // composes. A saved value of 0 means no preference, and the defaults below apply.
                val store = remember { (host as SessionsApp).prefs("ui") }
                val density = LocalDensity.current
                val listWidthPref = remember { mutableStateOf(store.p.getFloat("list_width_dp", 0f)) }
                val chatShare = remember { mutableStateOf(store.p.getFloat("chat_share", 0f)) }
                // Width of the split row in pixels, set by onSizeChanged. It stays 0 until the
                // first measure.
                val rowWidthPx = remember { mutableStateOf(0f) }
                // One flash per region. The pane flash is on while a session is selected and the
                // active region is anything other than the list.
                val listFlash = rememberPaneFlash(region.value == Region.LIST)
                val chatFlash = rememberPaneFlash(region.value == Region.CHAT)
                val terminalFlash = rememberPaneFlash(region.value == Region.TERMINAL)
                val paneFlash = rememberPaneFlash(selected.value != null && region.value != Region.LIST)

                Row(Modifier.fillMaxSize()) {
                    // For example, a 1200 dp window gives 312 dp, raised to 320. A 2000 dp window
                    // gives 520 dp, lowered to 440.
                    val defaultWidth = (maxWidth * 0.26f).coerceIn(320.dp, 440.dp)
                    // For example, on a 1000 dp window the cap is the smaller of 640 and 500, so
                    // 500 dp.
                    val maxList = minOf(ListMaxWidth, maxWidth * 0.5f)
                    // A saved width wins when positive. Both it and the default are clamped on
                    // each layout, so a width of 600 dp saved on a large window shows as 500 dp on
                    // a 1000 dp window without the stored value changing.
                    val listWidth = (if (listWidthPref.value > 0f) listWidthPref.value.dp else defaultWidth)
                        .coerceIn(ListMinWidth, maxList)

                    Box(
                        Modifier
                            .width(listWidth)
                            .fillMaxHeight()
                            .marksRegion { Region.LIST }
                            .paneFrame(listFlash, leading = true)
                    ) {
                        // The same SessionList call as the narrow branch, with the flag set to
                        // true.
                        SessionList(model, true, onDictate)
                    }

                    val s = selected.value
                    // Chat sessions split into chat and terminal when there is room.
                    val split = !multi && maxWidth >= TriMinWidth && s != null && SessionRules.isClaudeN(s)
                    // The colour comes from the list flash and the flash of the pane to its right:
                    // the chat flash when split, the pane flash otherwise. A drag converts the
                    // pixel delta to dp, adds it to the current width and clamps the result. The
                    // second callback stores the width, and the third resets it.
                    PaneDivider(
                        dividerColour(listFlash.value, if (split) chatFlash.value else paneFlash.value),
                        { delta ->
                            listWidthPref.value =
                                (listWidth + with(density) { delta.toDp() }).coerceIn(ListMinWidth, maxList).value
                        },
                        { store.p.edit().putFloat("list_width_dp", listWidthPref.value).apply() },
                        {
                            // Storing 0 reads as no preference, so the default width returns at
                            // once and on the next launch.
                            listWidthPref.value = 0f
                            store.p.edit().putFloat("list_width_dp", 0f).apply()
                        },
                    )

                    // The order of this chain sets priority in the side pane: gates, then notes,
                    // then multi-pane, then the chat/terminal split, then a single session or the
                    // empty pane.
                    if (gates.value) {
                        Box(
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .paneFrame(paneFlash, trailing = true)
                        ) {
                            GatesScreen(
                                model,
                                wide,
                                gateFocus.value,
                                { id ->
                                    model.select(id)
                                    // Closed here as well because, when this pick is the first
                                    // selection, the selection effect above only arms its flag and
                                    // would leave gates open.
                                    gates.value = false
                                    gateFocus.value = null
                                },
                                {
                                    gates.value = false
                                    gateFocus.value = null
                                },
                            )
                        }
                    } else if (notes.value) {
                        Box(
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .paneFrame(paneFlash, trailing = true)
                        ) {
                            // Closing notes returns the side pane to whatever the selection shows.
                            NotificationsScreen(model, wide, { notes.value = false })
                        }
                    } else if (multi) {
                        // Gets the model's pane slots, the current selection and the active
                        // region.
                        MultiPaneRow(
                            model,
                            panes.value.slots,
                            s,
                            region.value,
                            Modifier.weight(1f).fillMaxHeight(),
                        )
                    } else if (split && s != null) {
                        // A saved share wins when positive; otherwise the default fraction is
                        // used. Both are clamped to 0.2–0.8 of the row for the chat side.
                        val share = (if (chatShare.value > 0f) chatShare.value else 0.4761905f).coerceIn(0.2f, 0.8f)
                        Row(
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .onSizeChanged { rowWidthPx.value = it.width.toFloat() }
                        ) {
                            // The weights share and 1 - share split the space left after the
                            // divider. For example, a share of 0.4 gives chat 40% of it and the
                            // terminal 60%.
                            Box(
                                Modifier
                                    .weight(share)
                                    .fillMaxHeight()
                                    .marksRegion { Region.CHAT }
                                    .paneFrame(chatFlash)
                            ) {
                                // Only the model and the selected session are passed through; the
                                // other two arguments are fixed.
                                ChatView(model, s, false, {})
                            }
                            PaneDivider(
                                dividerColour(chatFlash.value, terminalFlash.value),
                                { delta ->
                                    if (rowWidthPx.value > 0f) {
                                        // The pixel delta divided by the row's pixel width gives
                                        // the change in share. For example, in a 1000 px row a 50
                                        // px drag moves 0.45 to 0.5. The guard avoids dividing by
                                        // zero before the first measure.
                                        chatShare.value = (share + delta / rowWidthPx.value).coerceIn(0.2f, 0.8f)
                                    }
                                },
                                { store.p.edit().putFloat("chat_share", chatShare.value).apply() },
                                {
                                    // As with the list width, 0 means no preference, so the
                                    // default share returns.
                                    chatShare.value = 0f
                                    store.p.edit().putFloat("chat_share", 0f).apply()
                                },
                            )
                            // Its weight is the remainder of the chat share, so the two panes
                            // always fill the row together.
                            Box(
                                Modifier
                                    .weight(1f - share)
                                    .fillMaxHeight()
                                    .marksRegion { Region.TERMINAL }
                                    .paneFrame(terminalFlash, trailing = true)
                            ) {
                                // The launch button sits at the bottom end, over the terminal
                                // side, so only the terminal gets the inset and the chat does not.
                                CompositionLocalProvider(LocalFabInset provides FabClearance) {
                                    TerminalPane(model, s)
                                }
                            }
                        }
                    } else {
                        Box(
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .marksRegion { model.regionFor(s) }
                                .paneFrame(paneFlash, trailing = true)
                        ) {
                            CompositionLocalProvider(LocalFabInset provides FabClearance) {
                                if (s == null) EmptyPane(model) else SessionPane(model, s)
                            }
                        }
                    }
                }
            } else {
                // On narrow layout only the list is laid out; the selected session slides over it
                // from the overlay below.
                SessionList(model, false, onDictate)
            }
        }

        // On narrow layout the session covers the list while the model's overlay flag is on and a
        // session is selected.
        if (!wide) {
            AnimatedVisibility(
                overlay.value && selected.value != null,
                enter = slideInHorizontally(tween(300)) { it },
                exit = slideOutHorizontally(tween(300)) { it },
            ) {
                // Remembered inside the animated content, so it lives only while that content is
                // composed. It is updated on every composition.
                val shown = remember { mutableStateOf<String?>(null) }
                shown.value = selected.value
                // RootAnimatedContent returns a function that is applied to the AnimatedVisibility
                // scope.
                RootAnimatedContent(0, model, shown)(this)
            }
        }
        if (wide) {
            AnimatedVisibility(
                fullscreen.value && selected.value != null,
                enter = slideInHorizontally(tween(300)) { it },
                exit = slideOutHorizontally(tween(300)) { it },
            ) {
                // During the exit slide the selection may already be null; the let then draws
                // nothing.
                selected.value?.let { FullscreenSession(model, it) }
            }
        }
        // Like every overlay below, this slides in and out from the right over 300 ms, offset by
        // its full width.
        AnimatedVisibility(
            recordings.value,
            enter = slideInHorizontally(tween(300)) { it },
            exit = slideOutHorizontally(tween(300)) { it },
        ) {
            RootAnimatedContent(2, model, recordings)(this)
        }
        AnimatedVisibility(
            queues.value,
            enter = slideInHorizontally(tween(300)) { it },
            exit = slideOutHorizontally(tween(300)) { it },
        ) {
            RootListScreen(0, model, wide, queues)(this)
        }
        // Gates use an overlay only on narrow layout; on wide layout they take the side pane
        // instead.
        AnimatedVisibility(
            gates.value && !wide,
            enter = slideInHorizontally(tween(300)) { it },
            exit = slideOutHorizontally(tween(300)) { it },
        ) {
            RootSecondaryScreens(model, wide, gates, gateFocus)(this)
        }
        AnimatedVisibility(
            notes.value && !wide,
            enter = slideInHorizontally(tween(300)) { it },
            exit = slideOutHorizontally(tween(300)) { it },
        ) {
            RootListScreen(1, model, wide, notes)(this)
        }
        AnimatedVisibility(
            account.value,
            enter = slideInHorizontally(tween(300)) { it },
            exit = slideOutHorizontally(tween(300)) { it },
        ) {
            RootAnimatedContent(3, model, account)(this)
        }
        AnimatedVisibility(
            recover.value,
            enter = slideInHorizontally(tween(300)) { it },
            exit = slideOutHorizontally(tween(300)) { it },
        ) {
            // Back and close clear both flags, so rescue is not left set for the next time recover
            // opens.
            PlatformBackHandler { recover.value = false; rescue.value = false }
            RecoverScreen(
                host, wide, onClose = { recover.value = false; rescue.value = false },
                onRestore = { showRestore.value = true }, onRescue = { rescue.value = true }, relay = relay,
            )
        }
        // Rescue shows inside recover, over it.
        AnimatedVisibility(
            recover.value && rescue.value,
            enter = slideInHorizontally(tween(300)) { it },
            exit = slideOutHorizontally(tween(300)) { it },
        ) {
            // Declared after recover, so it draws above it. Its condition also needs recover, so
            // closing recover hides it too.
            PlatformBackHandler { rescue.value = false }
            RescueScreen(host, wide, { rescue.value = false }, relay)
        }
        AnimatedVisibility(
            cosign.value,
            enter = slideInHorizontally(tween(300)) { it },
            exit = slideOutHorizontally(tween(300)) { it },
        ) {
            PlatformBackHandler { cosign.value = false }
            RestoreCosignScreen(host, wide) { cosign.value = false }
        }
        AnimatedVisibility(
            people.value,
            enter = slideInHorizontally(tween(300)) { it },
            exit = slideOutHorizontally(tween(300)) { it },
        ) {
            PlatformBackHandler { people.value = false }
            PrincipalsScreen(host, wide) { people.value = false }
        }
        // Here the content comes from signScreenContent and is passed by name, rather than as a
        // trailing lambda.
        AnimatedVisibility(
            signFocus.value != null,
            enter = slideInHorizontally(tween(300)) { it },
            exit = slideOutHorizontally(tween(300)) { it },
            content = signScreenContent(wide, signFocus),
        )
        AnimatedVisibility(
            showSettings.value,
            enter = slideInHorizontally(tween(300)) { it },
            exit = slideOutHorizontally(tween(300)) { it },
        ) {
            // Settings can open About and Restore. Both are declared after it, so they slide in
            // above it.
            SettingsScreen(
                host,
                wide,
                relay,
                onClose = { showSettings.value = false },
                onAbout = { showAbout.value = true },
                onRestore = { showRestore.value = true },
            )
        }
        // Recover and settings both open this screen, and it draws above both.
        AnimatedVisibility(
            showRestore.value,
            enter = slideInHorizontally(tween(300)) { it },
            exit = slideOutHorizontally(tween(300)) { it },
        ) {
            RestoreScreen(host, wide, relay) { showRestore.value = false }
        }
        AnimatedVisibility(
            showAbout.value,
            enter = slideInHorizontally(tween(300)) { it },
            exit = slideOutHorizontally(tween(300)) { it },
        ) {
            AboutScreen(host, wide) { showAbout.value = false }
        }
        AnimatedVisibility(
            linkTarget.value != null,
            enter = slideInHorizontally(tween(300)) { it },
            exit = slideOutHorizontally(tween(300)) { it },
        ) {
            linkTarget.value?.let { LinkScreen(it, wide) { linkTarget.value = null } }
        }
        // The last of the screens, so it draws above all the others.
        AnimatedVisibility(
            showDebug.value,
            enter = slideInHorizontally(tween(300)) { it },
            exit = slideOutHorizontally(tween(300)) { it },
        ) {
            DebugScreen(host, wide) { showDebug.value = false }
        }

        // The launch button hides while a full-screen pane is up.
        if (!(overlay.value && !wide || account.value || gates.value && !wide || notes.value && !wide ||
                recover.value || cosign.value || people.value || signFocus.value != null ||
                showSettings.value || showAbout.value || showRestore.value || showDebug.value ||
                linkTarget.value != null)
        ) {
            // Declared after the overlays, so it draws over those not in the hide condition, such
            // as recordings and queues, and over the wide fullscreen session.
            LaunchFab(Modifier.align(Alignment.BottomEnd), wide)
        }

        val helpVisible by Shortcuts.helpVisible.collectAsStateWithLifecycle()
        if (helpVisible) {
            // Declared after the launch button, so the shortcuts modal covers it.
            ShortcutsModal(wide)
        }

        val message = toast.value
        if (message != null) {
            // Keyed on the message, so each new message restarts the expiry; VoiceActions clears
            // the toast.
            LaunchedEffect(message) { VoiceActions.expireToast() }
            // Aligned to the bottom centre and lifted 96 dp from the bottom edge.
            Text(
                message,
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 24.dp, end = 24.dp, bottom = 96.dp)
                    .background(Seq1.Stone800, R4)
                    .border(1.dp, Seq1.display(0.2f), R4)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = Seq1.Display,
                textAlign = TextAlign.Center,
                style = mono(10, tracking = Track.wide),
            )
        }

        // Drawn last in the box, so the drop hint covers everything, the toast included. The drop
        // target's hover callback sets the flag.
        if (dropHover.value) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Seq1.teal(0.06f))
                    .border(2.dp, Seq1.teal(0.6f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "DROP TO ATTACH \u2014 LINK COPIED WHEN READY",
                    Modifier
                        .background(Seq1.Stone900, R4)
                        .border(1.dp, Seq1.teal(0.4f), R4)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    color = Seq1.Teal,
                    style = mono(11, tracking = Track.x2),
                )
            }
        }
    }

    // Declared outside the box; changes made in the dialog go to the model through setPrefs.
    if (showFilter.value) {
        FilterDialog(prefs, model::setPrefs, { showFilter.value = false })
    }
}

/**
 * Starts dictation for a session unless a dictation is already in progress, in which case it
 * returns silently. It throws if Kit is not installed, before any state changes. The state is set
 * to recording before the recorder starts.
 */
fun startDictation(session: String) {
    val dictation = VoiceActions.dictation
    if (dictation.value != null) return
    val app = Kit.current ?: throw IllegalStateException("Kit.install() not called")
    app.haptic(Haptic.MEDIUM)
    // Set before Recorder.start, so a repeated call made while the recorder starts returns at the
    // null check instead of starting a second recording.
    dictation.value = session to DictatePhase.RECORDING
    Recorder.start(Purpose.DICTATE, session)
}
