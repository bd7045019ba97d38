package net.midevio.sessions.app

import java.io.File
import net.midevio.sessions.app.ui.NoPreview
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.StateFrame

// Applies a fresh state frame:
// (1) marks the connection live and bumps lastFrameAt;
// (2) drops close-timers for sessions that are gone or whose instance id changed;
// (3) caches the frame, rewriting it only when its content changed, and prunes per-session cache files for sessions
//     that are gone or whose instance id changed;
// (4) prunes split panes whose session stayed missing, and re-seats the selection once the selected session has stayed
//     missing.
// Finally it mirrors the remote-set `focus` into `selected`. That only happens off the wide layout and overlay, with no
// preview focused, no dictation running, and the user idle.
data class StateUpdate(
    private val viewModel: SessionsViewModel
) {
    suspend operator fun invoke(s: StateFrame) {
        // Marking the connection live comes first, so it holds even for an empty frame that the
        // later steps skip.
        viewModel.lastFrameAt = System.currentTimeMillis(); viewModel._connected.value = true
        // Reconcile close-timers: cancel timers for sessions the frame no longer reports.
        if (viewModel._closeStage.value.isNotEmpty()) {
            val byName = s.sessions.associateBy { it.name }
            for (name in viewModel._closeStage.value.keys.toList()) {
                // Cancel the timer if the name is gone OR the name now points at a DIFFERENT (new) session than the one
                // that was closing.
                val newId = byName[name]?.instanceId
                val stagedId = viewModel.stageInstance[name]
                // With no recorded instance id for the closing session, only the name vanishing
                // from the frame cancels its timer.
                if (newId == null || (stagedId != null && newId != stagedId)) {
                    viewModel.closeTimers.remove(name)?.cancel(); viewModel.setStage(name, null)
                }
            }
        }
        // Cache the frame (timestamp zeroed, so only content changes count) whenever it changed, and prune
        // cache files for sessions that have gone away or whose instance id changed.
        run {
            val sv = (viewModel.app as SessionsApp); val cache = sv.cache; val dir = cache.dir; val jsonF = cache.json; val stateFile = File(dir, "state.json")
            // The key is the whole frame serialized with generated_ms set to 0, so two frames that
            // differ only in their timestamp produce the same key and skip both the write and the
            // pruning.
            val key = jsonF.encodeToString(StateFrame.serializer(), s.copy(generated_ms = 0L))
            if (key != cache.lastStateKey) {
                cache.lastStateKey = key
                // A failed write is ignored, and lastStateKey is already updated, so the same
                // content is not written again on the next frame.
                runCatching { LocalCache.write(stateFile, key) }
                val now = System.currentTimeMillis()
                // Files of unknown sessions are only deleted once they are older than a day.
                val sessById = if (s.sessions.isNotEmpty()) s.sessions.associate { LocalCache.safe(it.name) to LocalCache.safe(it.instanceId) } else null
                // An empty session list gives null here, so an empty frame never prunes the cache.
                if (sessById != null) {
                    // Files whose names LocalCache.parse rejects are kept. A known session whose
                    // instance id differs loses its file at once.
                    try { dir.listFiles()?.forEach { f -> val p = LocalCache.parse(f.name) ?: return@forEach; val cur = sessById[p.first]; if ((cur != null && cur != p.second) || (cur == null && now - f.lastModified() > 86_400_000L)) f.delete() } } catch (_: Throwable) {}
                }
            }
        }
        // Prune split panes: a pane session has to stay missing for 4s before its slot is dropped; collapse
        // when fewer than two panes survive.
        run {
            // An empty frame neither stamps nor clears missing times, so it cannot collapse the
            // panes.
            if (s.sessions.isEmpty()) return@run
            val paneMissingSince = viewModel.paneMissingSince
            var panes = viewModel._panes.value
            val slots = panes.slots
            if (slots.isEmpty()) return@run
            val now = System.currentTimeMillis()
            val present = s.sessions.map { it.name }.toSet()
            // Stamp newly-missing pane sessions, clear the ones that are back.
            for (slot in slots) {
                if (slot.session in present) paneMissingSince.remove(slot.session)
                else paneMissingSince.getOrPut(slot.session) { now }
            }
            // A pane stamped at 10 000 ms is dropped by the first non-empty frame at or after 14
            // 000 ms.
            val gone = paneMissingSince.filter { now - it.value >= 4000L }.keys
            if (gone.isEmpty()) return@run
            for (name in gone) paneMissingSince.remove(name)
            val kept = slots.map { it.session }.filter { it !in gone }.toSet()
            // This holds only if at least one slot's session is in `gone`, so surviving panes keep
            // their order and cursor otherwise.
            if (!slots.all { it.session in kept }) {
                val survivors = slots.filter { it.session in kept }
                // Keep the cursor on its pane if it survived, else on the last surviving one.
                panes = if (survivors.size >= 2) PaneSelection(survivors, survivors.firstOrNull { it.session == panes.cursor }?.session ?: survivors.last().session)
                else PaneSelection()
            }
            viewModel.setPanes(panes)
            // Whenever panes are not active, the first remaining slot, if any, becomes the
            // selection.
            if (!panes.active) {
                panes.slots.firstOrNull()?.let { viewModel.setSelected(it.session, false) }
            } else if (viewModel._selected.value in gone) {
                viewModel.setSelected(panes.slots.first().session, false)
            }
        }
        // Keep `selected` pointing at an existing session, waiting out a momentary disappearance.
        run {
            if (s.sessions.isEmpty()) return@run
            val current = viewModel._selected.value
            val here = current != null && s.sessions.any { it.name == current }
            val disappearance = viewModel.disappearance
            val now = System.currentTimeMillis()
            if (current != null) {
                if (here) {
                    disappearance.source = null
                    return@run
                }
                // First frame without the selected session: start the grace period.
                if (disappearance.source != current) {
                    disappearance.source = current
                    // headerLimit holds the time the selected session was first seen missing; the
                    // 4000 ms grace period counts from it.
                    disappearance.headerLimit = now
                    return@run
                }
                // Still missing, but within the grace period.
                if (now - disappearance.headerLimit < 4000L) return@run
            }
            // With no current selection this runs at once. The visible list is preferred; any
            // other session in the frame is the fallback.
            val replacement = viewModel.visible.value.firstOrNull { it.name != current } ?: s.sessions.firstOrNull { it.name != current }
            if (replacement != null) viewModel.select(replacement.name, false)
        }
        // Mirror the remote-set `focus` into the local selection, only when neither the wide layout nor the overlay
        // is shown, no preview has focus, no dictation is running, and the user has been idle for a while.
        val serverFocus = s.focus
        val currentPick = viewModel._selected.value
        val now = System.currentTimeMillis()
        // Idle means at least 5 s since the last user activity and at least 10 s since
        // lastFocusWrite; activity 3 s ago blocks the mirror.
        val wasIdle = !((now - viewModel.lastUserActivity < 5000) || (now - viewModel.lastFocusWrite < 10000))
        if (serverFocus != null && serverFocus != currentPick && !(viewModel.wideLayout || viewModel._overlay.value) && !NoPreview.hasFocus() && VoiceActions.dictation.value == null && wasIdle) {
            viewModel._selected.value = serverFocus
            // Shortcuts.selected is kept equal to the selection taken from the remote focus.
            Shortcuts.selected.value = serverFocus
        }
    }
}
