package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.viewModelScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Haptic
import net.midevio.kit.ui.Kit
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.Shortcut
import net.midevio.sessions.app.Shortcuts
import net.midevio.sessions.app.closeReset
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.SessionRules

// What the sessions screen asks of the model beyond its own members, built on its public state.

/** Selects [session] and tells the server it has focus. */
fun SessionsViewModel.select(session: String?) = select(session, true)

/** Selects [session]; with [openChat] a chat session shows its chat rather than its terminal. */
fun SessionsViewModel.select(session: String, openChat: Boolean) {
    if (openChat && SessionRules.isClaudeN(session)) _terminalMode.value = _terminalMode.value - session
    select(session, true)
}

fun SessionsViewModel.openChat(entry: SessionEntry) = openChat(entry.name)

fun SessionsViewModel.openTerminal(entry: SessionEntry) = openTerminal(entry.name)

fun SessionsViewModel.rename(entry: SessionEntry, label: String) = rename(entry.name, label)

/** "detail" while a session's chat or terminal is open over the list, else "list". */
var SessionsViewModel.view: String
    get() = if (overlay.value) "detail" else "list"
    set(value) {
        // The detail view opens with activeSession; any other view closes it.
        if (value != "detail") closeOverlay()
    }

/** The selected session's entry. Setting it opens that session in the mode it last showed. */
var SessionsViewModel.activeSession: SessionEntry?
    get() = visible.value.find { it.name == selected.value }
    set(value) {
        when {
            value == null -> select(null, false)
            showsChat(value.name) -> openChat(value.name)
            else -> openTerminal(value.name)
        }
    }

/** The region a single pane showing [session] stands for; with no session, the list. */
fun SessionsViewModel.regionFor(session: String?): Region = when {
    session == null -> Region.LIST
    showsChat(session) -> Region.CHAT
    else -> Region.TERMINAL
}

/** The region keys act on: the pressed or focused one on wide layouts, else the open pane's. */
fun currentRegion(vm: SessionsViewModel): Region =
    if (ActiveRegion.wide) ActiveRegion.region.value
    else if (vm.overlay.value) vm.regionFor(vm.selected.value)
    else Region.LIST

/** Publishes the window facts the keys read; see [ActiveRegionUpdater]. */
fun SessionsViewModel.onLayout(maxWidth: Dp, wide: Boolean, multi: Boolean, selected: String?) {
    ActiveRegionUpdater(this, maxWidth.value, wide, multi, mutableStateOf(selected))()
}

/** A tap on a card's close cell: one step of the tap-tap close. */
fun SessionsViewModel.requestClose(entry: SessionEntry) = closeTap(entry.name)

/**
 * A long press on a card's close cell: the close-down is called off. [holdProgress] marks when
 * it fired, so the tap that ends the press does not start a new close.
 */
fun SessionsViewModel.closeEntry(entry: SessionEntry, holdProgress: MutableState<Long>) {
    holdProgress.value = System.currentTimeMillis()
    Kit.current?.haptic(Haptic.MEDIUM)
    setStage(entry.name, null)
    viewModelScope.launch { closeReset(entry.name) }
}

/** Copies the command that attaches to the session here and on the MacBook. */
suspend fun SessionsViewModel.copyMoshCommand(entry: SessionEntry) {
    val cmd = entry.attachCmd ?: "mosh acme.example -- tmux attach -t ${entry.name}"
    Kit.current?.copyToClipboard(cmd)
    runCatching { moshClipboard(this, cmd) }
}

/** Notes come from the server's notes list. */
fun SessionsViewModel.refreshNotes() {
    viewModelScope.launch { NotesStore.refresh(api) }
}

/**
 * Routes the shortcut commands for as long as the screen is up. A command that opens a screen
 * first closes settings and what stacks above it, which would cover that screen.
 */
suspend fun SessionsViewModel.observeEffects(
    focusManager: FocusManager,
    recordings: MutableState<Boolean>,
    account: MutableState<Boolean>,
    queues: MutableState<Boolean>,
    gates: MutableState<Boolean>,
    notes: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
    showRestore: MutableState<Boolean>,
    selected: State<String?>,
    gateFocus: MutableState<String?>,
    showAbout: MutableState<Boolean>,
    linkTarget: MutableState<String?>,
) {
    val collector = ShortcutCollector(
        Ref.ObjectRef(), this, focusManager, recordings, account, queues, gates, notes,
        ScreenNav.recover, ScreenNav.rescue, selected, gateFocus, ScreenNav.cosign, ScreenNav.signFocus,
    )
    Shortcuts.events.collect { value ->
        when (value) {
            Shortcut.ResumeSession, Shortcut.RecordArmed, Shortcut.OpenNotes, Shortcut.OpenCosign,
            Shortcut.OpenRescue, is Shortcut.OpenChat, is Shortcut.OpenGate, is Shortcut.OpenSign -> {
                showSettings.value = false
                showRestore.value = false
                showAbout.value = false
                linkTarget.value = null
            }
            else -> {}
        }
        collector.emit(value)
    }
}
