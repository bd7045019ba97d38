package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import net.midevio.kit.ui.Haptic
import net.midevio.kit.ui.Kit
import net.midevio.sessions.app.Pane
import net.midevio.sessions.app.PaneSelection
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.Shortcut
import net.midevio.sessions.app.Shortcuts
import net.midevio.sessions.app.voice.LaunchController
import net.midevio.sessions.app.voice.Purpose
import net.midevio.sessions.app.voice.Recorder
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.SessionRules

/** Collects shortcut commands and routes them. State the collector writes is hoisted
 *  from the composable.
 *
 *  `dictateHoldTarget` remembers the target taken at key-down, so key-up stops the
 *  same recording it started. */
class ShortcutCollector(

    private val dictateHoldTarget: Ref.ObjectRef<String?>,
    private val vm: SessionsViewModel,
    private val focusManager: FocusManager,
    private val showRecordings: MutableState<Boolean>,
    private val showAccount: MutableState<Boolean>,
    private val showQueues: MutableState<Boolean>,
    private val showGates: MutableState<Boolean>,
    private val showNotes: MutableState<Boolean>,
    private val showRecover: MutableState<Boolean>,
    private val showRescue: MutableState<Boolean>,
    // hoisted `selected` mirror.
    private val selected: State<String?>,
    private val gateFocus: MutableState<String?>,
    private val showCosign: MutableState<Boolean>,
    private val signFocus: MutableState<String?>,
) : FlowCollector<Shortcut> { override suspend fun emit(value: Shortcut) {

    when (value) {
      Shortcut.ResumeSession -> {
        // Close the open surfaces.
        showRecordings.value = false; showAccount.value = false
        showQueues.value = false; showGates.value = false; showNotes.value = false
        showRecover.value = false; showRescue.value = false
        // Then reopen the selected session.
        selected.value?.let { vm.openChat(it) }
      }
      Shortcut.RecordArmed -> {
        showRecordings.value = true
        // Mark the next record-capture as a Recordings session.
        LaunchController.recordMode.value = true
        LaunchController.startHandsFree(Purpose.RECORD)
      }
      // Down = hold-to-talk: the command's target is taken at key-down and the work
      // starts; key-up only reads the recording state and STOPS it.
      is Shortcut.DictateHold -> if (value.down) {
        val name = selected.value
        // The target is kept only when this key-down actually started a recording. Otherwise it is
        // null, so the key-up cannot stop a recording started elsewhere.
        dictateHoldTarget.element = if (name == null) null else when (currentRegion(vm)) {
          Region.LIST -> if (SessionRules.isClaudeN(name)
            && VoiceActions.dictation.value == null) { startDictation(name); name } else null
          Region.CHAT -> if (Recorder.active.value == null) {
            Recorder.start(Purpose.DRAFT, name); name } else null
          Region.TERMINAL -> {
            // Terminal drafts use a "term:" prefixed key so they stay apart from the chat draft of
            // the same session.
            val tkey = "term:$name"
            if (Recorder.active.value == null) {
              Recorder.start(Purpose.DRAFT, tkey)
              tkey
            } else null
          }
        }
      } else {
        // Key-up: stop the recording only if it is still the one started at key-down.
        val owner = dictateHoldTarget.element
        if (owner != null) {
          // Cleared before the checks, so a repeated key-up finds no owner and does nothing.
          dictateHoldTarget.element = null
          val a = Recorder.active.value
          if (a != null && a.target == owner
            && (a.purpose == Purpose.DICTATE || a.purpose == Purpose.DRAFT)) {
            (Kit.current ?: throw IllegalStateException("Kit.install() not called")).haptic(Haptic.LIGHT)
            Recorder.stop()
          }
        }
      }
      Shortcut.CloseSelected ->
        selected.value?.let { vm.closeTap(it) }
      Shortcut.Up, Shortcut.Down -> {
        val dir = if (value == Shortcut.Up) -1 else 1
        val region = currentRegion(vm)
        if (region == Region.LIST) {
          // Cycle the selection through the visible rows, wrapping at the ends.
          val rows = vm.visible.value
          if (rows.size >= 2) {
            // Wraps with modular arithmetic; adding rows.size keeps the index non-negative. With 3
            // rows, Up from index 0 gives (0 - 1 + 3) % 3 = 2. If the selection is not among the
            // visible rows, i is -1 and nothing changes.
            val i = rows.indexOfFirst { r -> r.name == vm.selected.value }
            if (i >= 0) vm.select(
              rows[(i + dir + rows.size) % rows.size].name, openChat = true
            )
          }
        } else {
          val bySession = ChatAtPresent.bySession
          // With no selection, or no bottom check registered for it, the chat counts as pinned.
          val pinned = selected.value?.let { bySession[it]?.invoke() } ?: true
          if (region == Region.CHAT && dir > 0 && pinned) {
            // Down on a chat already at the bottom moves focus to the chat instead of scrolling.
            PaneFocus.requests.tryEmit(Region.CHAT)
          } else PaneScroll.events.tryEmit(region to -dir)
        }
      }
      Shortcut.ToMessages -> {
        // Drop composer focus so there's no caret.
        focusManager.clearFocus()
        ActiveRegion.region.value = Region.CHAT
      }
      Shortcut.ChatReturn -> PaneFocus.requests.tryEmit(Region.CHAT)
      is Shortcut.ExtendPanes -> {
        // Extends the pane set along the list; wide layouts only.
        if (ActiveRegion.wide) vm.step(value.delta, value.terminal)
      }
      // Collapse back to no panes; no-op when none are open.
      Shortcut.CollapsePanes -> {
        // Skips the reset when no panes are open, so the pane state is not rewritten.
        if (vm.panes.value.slots.isNotEmpty()) vm.setPanes(PaneSelection())
      }
      is Shortcut.FocusPane -> {
        // Without panes, the number picks a region; with panes open, it names the pane.
        if (vm.panes.value.slots.isEmpty()) {
          val name = selected.value
          val conversation = if (name != null && vm.showsChat(name)) Region.CHAT else Region.TERMINAL
          val target: Region? = when (value.number) {
            1 -> Region.LIST
            // Number 2 needs a selection. In tri layouts it is always the chat; otherwise it is
            // whichever conversation the session shows.
            2 -> if (name == null) null else if (ActiveRegion.tri) Region.CHAT else conversation
            else -> if (name != null && ActiveRegion.tri) Region.TERMINAL else null
          }
          // On narrow layouts the region shortcuts do nothing.
          if (ActiveRegion.wide && target != null) {
            ActiveRegion.region.value = target
            vm.setPane(if (target != Region.LIST) Pane.RIGHT else Pane.LEFT)
            if (target == Region.LIST) focusManager.clearFocus() else PaneFocus.requests.tryEmit(target)
          }
        } else {
          // Slot N IS pane N.
          vm.panes.value.slots.getOrNull(value.number - 1)?.let { slot ->
            vm.focusPane(slot.session)
            // Sessions that are not ClaudeN always open as a terminal, even when the slot is not
            // marked terminal.
            val target = if (slot.terminal || !SessionRules.isClaudeN(slot.session))
              Region.TERMINAL else Region.CHAT
            ActiveRegion.region.value = target; vm.setPane(Pane.RIGHT); PaneFocus.requests.tryEmit(target)
          }
        }
      }
      Shortcut.PaneLeft, Shortcut.PaneRight -> {
        // With panes open, walk the pane strip; stepping left off the first pane returns
        // to the list, and the ends clamp.
        if (ActiveRegion.wide && vm.panes.value.active) {
          val slots = vm.panes.value.slots; val n = slots.size
          // Position 0 is the list and pane k is position k + 1. A selection that is in no slot
          // coerces to 0, so it counts as the first pane.
          val cur = (if (currentRegion(vm) == Region.LIST) 0
            else slots.indexOfFirst { it.session == vm.selected.value } .coerceAtLeast(0) + 1)
          // Clamps to 0..n rather than wrapping. With 3 panes, Right on pane 3 stays at 3.
          val next = (cur + if (value == Shortcut.PaneRight) 1 else -1).coerceIn(0, n)
          if (next == 0) {
            // Off the first pane: back to the list.
            ActiveRegion.region.value = Region.LIST; vm.setPane(Pane.LEFT); focusManager.clearFocus()
          } else {
            // next is in 1..n here, so next - 1 is always a valid slot index.
            val slot = slots[next - 1]
            val target = if (slot.terminal || !SessionRules.isClaudeN(slot.session))
              Region.TERMINAL else Region.CHAT
            vm.focusPane(slot.session)
            ActiveRegion.region.value = target; vm.setPane(Pane.RIGHT); PaneFocus.requests.tryEmit(target)
          }
        } else if (ActiveRegion.wide && selected.value != null) {
          // Without panes, step along list | chat | terminal (list | chat-or-terminal when
          // not tri), clamping at the ends.
          val sel = selected.value!!
          val chat = if (vm.showsChat(sel)) Region.CHAT else Region.TERMINAL
          val order = if (ActiveRegion.tri) listOf(Region.LIST, Region.CHAT, Region.TERMINAL)
            else listOf(Region.LIST, chat)
          // A region missing from order, such as TERMINAL when the layout is not tri, coerces to
          // index 0 and is stepped from the list.
          val i = order.indexOf(currentRegion(vm)).coerceAtLeast(0)
          val target = order[(i + if (value == Shortcut.PaneRight) 1 else -1)
            .coerceIn(0, order.lastIndex)]
          ActiveRegion.region.value = target
          vm.setPane(if (target != Region.LIST) Pane.RIGHT else Pane.LEFT)
          if (target == Region.LIST) focusManager.clearFocus() else PaneFocus.requests.tryEmit(target)
        }
      }
      is Shortcut.OpenChat -> {
        // Dismiss the open surfaces and open the session's chat.
        showRecordings.value = false; showAccount.value = false
        showQueues.value = false; showGates.value = false; showNotes.value = false
        vm.openChat(value.session)
      }
      is Shortcut.OpenGate -> {
        // Mutually exclusive overlays. A gate that can be talked to opens its session;
        // the rest fall through to the gates surface.
        showRecordings.value = false; showAccount.value = false
        showQueues.value = false; showNotes.value = false
        // The session opens only when both talk is set and an id is present; every other case
        // shows the gates surface.
        if (value.talk && value.id != null) {
          showGates.value = false
          // clear any stale gate focus.
          gateFocus.value = null
          vm.openGateSession(value.id ?: return)
        } else {
          gateFocus.value = value.id
          showGates.value = true
          // Bumps the counter so anything watching poke sees a new value, even when the surface
          // was already shown.
          GatesStore.poke.value++
        }
      }
      Shortcut.OpenNotes -> {
        // Notes. Mutually exclusive surfaces.
        showRecordings.value = false; showAccount.value = false
        showQueues.value = false; showGates.value = false; showNotes.value = true
        NotesStore.poke.value++
      }
      Shortcut.OpenCosign -> {
        // Co-sign surface. Mutually exclusive overlays.
        showRecordings.value = false; showAccount.value = false
        showQueues.value = false; showGates.value = false; showNotes.value = false
        showCosign.value = true
      }
      is Shortcut.OpenSign -> {
        // Open the signing surface for the given id.
        showRecordings.value = false; showAccount.value = false
        showQueues.value = false; showGates.value = false; showNotes.value = false
        signFocus.value = value.id
      }
      Shortcut.OpenRescue -> {
        // Rescue opens as a substate of Recover. Mutually exclusive overlays.
        showRecordings.value = false; showAccount.value = false
        showQueues.value = false; showGates.value = false; showNotes.value = false
        // Both flags are set, because Rescue shows inside Recover.
        showRecover.value = true; showRescue.value = true
      }
    }
    // Consume the event so the replay cache doesn't deliver it again.
    Shortcuts.consume()
}}
