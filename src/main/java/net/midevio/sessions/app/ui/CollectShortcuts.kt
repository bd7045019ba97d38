/*
 * Routes hardware shortcut events to the owner screen's state while the calling coroutine runs. It
 * installs a chat-focus predicate on Shortcuts, then collects Shortcuts.events, handling three
 * key-exchange events before named chords. Each known chord toggles a surface flag or calls a view
 * model action, and unknown names are dropped.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.Shortcuts

/** Handles hardware keyboard shortcuts for the owner screen. */
internal suspend fun CollectShortcuts(
    vm: SessionsViewModel,
    focusManager: FocusManager,
    showRecordings: MutableState<Boolean>,
    showAccount: MutableState<Boolean>,
    showQueues: MutableState<Boolean>,
    showGates: MutableState<Boolean>,
    showNotes: MutableState<Boolean>,
    showRecover: MutableState<Boolean>,
    showRescue: MutableState<Boolean>,
    selected: MutableState<String?>,
    gateFocus: MutableState<Boolean>,
    showCosign: MutableState<String?>,
    signFocus: MutableState<Boolean>,
) {
    // The lambda reads the compose id at each call, so the check follows the current chat rather
    // than the one open when it was installed.
    Shortcuts.chatFocused = { vm.compose.value.id.isNotEmpty() }
    Shortcuts.events.collect { ev ->
            val gateOpen = vm.gate.value != null
            if (ev is dev.martus.common_android.shortcuts.ShortcutEvent.DhSignRequest) {
                // Share QR
                if (showAccount.value || gateOpen || vm.compose.value.id.isEmpty() || vm.shareDevice.value) return@collect
                // Setting shareDevice also blocks repeat requests until it is cleared, because the
                // guard above returns while it is set.
                vm.shareDevice.value = true
                vm.shareSession.value = selected.value
                return@collect
            }
            if (ev is dev.martus.common_android.shortcuts.ShortcutEvent.DhAlt) {
                // Without an open gate there is no safety number, so the event is dropped.
                val target = vm.gate.value?.safetyNumber ?: return@collect
                // Confirms the safety number only when dhCopy returns false.
                if (!vm.dhCopy(target)) vm.dhConfirm(target)
                return@collect
            }
            if (ev is dev.martus.common_android.shortcuts.ShortcutEvent.DhAccept) {
                if (showAccount.value || gateOpen || vm.compose.value.id.isEmpty()) return@collect
                val sender = selected.value ?: return@collect
                // Only a request pending from the selected sender can be accepted.
                val request = vm.frame().dhRequests.firstOrNull { it.sender == sender } ?: return@collect
                vm.dhConfirm(request)
                return@collect
            }
            // Every event past this point must be a chord, and chords are ignored while a gate is
            // open.
            if (ev !is dev.martus.common_android.shortcuts.ShortcutEvent.Chord || gateOpen) return@collect
            when (ev.name) {
                "Compose" -> {}            // focus moves below
                "Recordings" -> showRecordings.value = !showRecordings.value
                "Account" -> showAccount.value = !showAccount.value
                "Queues" -> showQueues.value = !showQueues.value
                "Gates" -> showGates.value = !showGates.value
                "NewNote" -> showNotes.value = !showNotes.value
                "RecoverIdentity" -> showRecover.value = !showRecover.value
                "RescueDevice" -> showRescue.value = !showRescue.value
                "ToggleReasoning" -> {
                    if (vm.compose.value.id.isNotEmpty() && selected.value != null) vm.reasoningMode.value = !vm.reasoningMode.value
                    else return@collect
                }
                "RenderToggle" -> {
                    // With no selection the chord is dropped; the latch map is keyed by the bare
                    // name, while the override map uses the sess: prefixed id.
                    val id = selected.value?.let { "sess:$it" } ?: return@collect
                    if (id.startsWith("sess:")) vm.rendererLatches -= id.removePrefix("sess:")
                    vm.actionRendererUserOverrides[id] = !vm.resolveActionRenderer(id)
                }
                "Sess1" -> {}
                "RosterSingle" -> vm.expandRoster()
                "RosterMulti" -> vm.expandRosterLatched()
                "RosterFeature" -> vm.applyRosterGesture(com.moment.sessions_ng.roster.RosterGesture.DOUBLE_TAP)
                "CommitPanes" -> vm.commitPaneEdits()
                "BulkCommit" -> vm.bulkCongeal()
                "Pan1" -> {}
                "Expand" -> {
                    vm.expandReasoning.value = !vm.expandReasoning.value
                    // Clearing both maps discards every per-session latch and override along with
                    // the toggle.
                    vm.actionRendererLatches.clear()
                    vm.actionRendererUserOverrides.clear()
                }
                "ComposeUp", "ComposeDown" -> {
                    // Move to the neighbouring queue or session; stops at the ends.
                    val f = vm.frame()
                    if (showQueues.value) {
                        val ids = f.queues.map { it.id }
                        val i = ids.indexOf(vm.selectedQueueId.value)
                        // For ids [a, b, c] with c selected, ComposeDown asks for index 3, so
                        // getOrElse returns from the event and the selection stays; an unknown
                        // current queue changes nothing.
                        if (i >= 0) vm.selectedQueueId.value = ids.getOrElse(i + if (ev.name == "ComposeDown") 1 else -1) { return@collect }
                    } else {
                        // An unselected or missing session gives -1, so ComposeDown picks the
                        // first session and ComposeUp (index -2) is dropped.
                        val i = f.sessions.indexOfFirst { it.id == selected.value }
                        val n = f.sessions.getOrElse(i + if (ev.name == "ComposeDown") 1 else -1) { return@collect }
                        selected.value = n.id
                        vm.expandedSession.value = n.id
                        vm.materializeSelection()
                    }
                }
                else -> return@collect
            }
            // Only chords that did not return above reach this line, and of those only Compose
            // moves focus down.
            if (ev.name == "Compose") focusManager.moveFocus(androidx.compose.ui.focus.FocusDirection.Down)
        }
}
