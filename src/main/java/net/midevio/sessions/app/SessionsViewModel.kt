package net.midevio.sessions.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.app.voice.Recordings
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.HealTaskInfo
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.SessionPrefs
import net.midevio.sessions.core.SessionRules
import net.midevio.sessions.core.ServerConfig
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.StateFrame
import net.midevio.sessions.core.deleteVoiceRecording
import net.midevio.sessions.core.rename
import net.midevio.sessions.core.sessionTasks
import net.midevio.sessions.core.stateFrames

/**
 * State of the sessions screen: the live session list, selection, pane split,
 * chat/terminal overlay and the tap-tap close stages.
 */
class SessionsViewModel(internal val app: AppHost) : ViewModel() {

    val api = SessionsApi(ServerConfig.baseUrl, (app as SessionsApp).http) { fetchToken() }

    val local = (app as SessionsApp).prefs("seq1_ui")

    internal val _clock = MutableStateFlow(System.currentTimeMillis())
    val clock = _clock.asStateFlow()

    internal val _connected = MutableStateFlow(false)
    val connected = _connected.asStateFlow()

    // Starts from the last cached frame so the list is not empty before the stream connects.
    val state = api.stateFrames { connected -> _connected.value = connected }
        .onEach { StateUpdate(this)(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), runCatching {
            val cache = (app as SessionsApp).cache
            // A missing or unreadable cache starts the list as null, and visible treats that as
            // empty.
            cache.json.decodeFromString<StateFrame>(File(cache.dir, "state.json").readText())
        }.getOrNull())

    internal val _prefs = MutableStateFlow(
        runCatching {
            // Missing prefs throw at the !!, so a fresh install falls back to default prefs.
            Json.decodeFromString<SessionPrefs>(local.p.getString("prefs", null)!!)
        }.getOrDefault(SessionPrefs())
    )
    val prefs = _prefs.asStateFlow()

    internal val _healTasks =
        MutableStateFlow<Map<String, List<HealTaskInfo>>>(emptyMap())
    val healTasks = _healTasks.asStateFlow()

    internal val _selected = MutableStateFlow(local.p.getString("selected", null))
    val selected = _selected.asStateFlow()

    /** Whether the chat/terminal overlay is open. */
    internal val _overlay = MutableStateFlow(false)
    val overlay = _overlay.asStateFlow()
    /** Which of the two panes has focus. */
    private val _pane = MutableStateFlow(Pane.LEFT)
    val pane = _pane.asStateFlow()

    /** Sessions shown as a terminal rather than a chat. Default is chat. */
    internal val _terminalMode = MutableStateFlow<Set<String>>(emptySet())
    internal val _panes = MutableStateFlow(
        // Restore the saved split, if any; fewer than two slots means no split.
        local.p.getString("panes", null)?.takeIf { it.isNotBlank() }?.split(',')
            ?.mapNotNull {
                // Each saved slot is "session:mode", where "t" means terminal and anything else
                // means chat. Malformed slots are dropped. "a:t,b:c" restores a two-pane split
                // focused on b.
                val (s, m) = it.split(':').takeIf { p -> p.size == 2 && p[0].isNotBlank() }
                    ?: return@mapNotNull null
                PaneSlot(s, m == "t")
            }?.take(3)?.takeIf { it.size >= 2 }
            ?.let { PaneSelection(it, it.last().session) }
            ?: PaneSelection()
    )
    val panes = _panes.asStateFlow()
    internal var windowDp = 1440f

    internal val paneMissingSince = HashMap<String, Long>()

    internal val _newSession = MutableStateFlow<String?>(null)
    val newSession = _newSession.asStateFlow()

    /** Sessions with a kill in flight; hidden from [visible]. */
    internal val _pendingDeletes = MutableStateFlow<Set<String>>(emptySet())

    internal val _forcedIdle = MutableStateFlow<Set<String>>(emptySet())
    val forcedIdle = _forcedIdle.asStateFlow()

    internal val _closeStage = MutableStateFlow<Map<String, CloseStage>>(emptyMap())
    val closeStage = _closeStage.asStateFlow()

    internal val closeTimers = mutableMapOf<String, Job>()

    /** Instance id each session had when its close stage was first set. */
    internal val stageInstance = HashMap<String, String?>()

    internal val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    internal val _stuck = MutableStateFlow(false)
    val stuck = _stuck.asStateFlow()

    /** Sessions from the latest state frame, minus those being killed. */
    val visible = combine(
        state,
        prefs,
        _pendingDeletes,
        _newSession,
    ) { frame, p, pending, _ ->
        VisibleSessions(frame, p, pending, "")()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList<SessionEntry>())

    init {
        // Shortcuts starts with the restored selection before any change.
        Shortcuts.selected.value = _selected.value
        viewModelScope.launch {
            // The initial value is written back too, so defaults get persisted on first launch.
            _prefs.collect { local.putString("prefs", Json.encodeToString(it)) }
        }
        viewModelScope.launch { ClockTicker(this@SessionsViewModel).run() }
        // Sessions launched by voice: jump to the new one (SessionsCollector kind 0).
        viewModelScope.launch { VoiceActions.launched.collect(SessionsCollector(0, this@SessionsViewModel)) }
        viewModelScope.launch {
            state.collect { frame ->
                val live = frame?.sessions?.map { it.name }?.toSet() ?: return@collect
                // Names leave the pending set once the server stops listing them, so a later
                // session reusing the name is shown again.
                _pendingDeletes.value = _pendingDeletes.value.filterTo(HashSet()) { it in live }
            }
        }
        viewModelScope.launch {
            state.collect { frame ->
                val name = _newSession.value ?: return@collect
                // The new-session marker stays set until the name first appears in a frame.
                if (frame?.sessions?.any { it.name == name } == true) _newSession.value = null
            }
        }
        viewModelScope.launch {
            state.collect { frame ->
                val sessions = frame?.sessions ?: return@collect
                for ((name, id) in stageInstance.toList()) {
                    val entry = sessions.find { it.name == name } ?: continue
                    // A session restarted under the same name has a new instance id. Its close
                    // stage is dropped so a stale tap sequence cannot kill the new instance.
                    // Stages recorded with no id are never cleared here.
                    if (id != null && entry.instanceId != id) setStage(name, null)
                }
            }
        }
    }

    /** In-app back history through opened chats, so back walks through them
        instead of closing outright. */
    internal val chatHistory = ArrayList<String>()

    internal val _fullscreen = MutableStateFlow(false)
    val fullscreen = _fullscreen.asStateFlow()

    internal val disappearance = Disappearance()

    internal var lastFocusWrite = 0L
    @Volatile internal var lastFrameAt = 0L
    internal var lastTyping = 0L
    internal var lastUserActivity = 0L
    internal var prefsLoaded = false
    internal var wideLayout = false

    /**
     * Removes [session] from the panes and selection, hides it and kills it.
     * Unless [force] or [trusted], only sessions that may be force-killed are accepted.
     */
    fun kill(session: String, force: Boolean = false, trusted: Boolean = false) {
        setStage(session, null)
        // Names matching the human rule are killable even when absent from the current frame. The
        // shell/orphan case needs the frame entry.
        val killable = trusted || SessionRules.HUMAN.matches(session) ||
            state.value?.sessions?.find { it.name == session }?.let { entry ->
                SessionRules.HUMAN.matches(entry.name) ||
                    (entry.harness == "SH" && SessionRules.ORPHAN_CLOSABLE.matches(entry.name))
            } == true
        if (!force && !killable) {
            _error.value = "$session ends itself after close-down; it can't be force-killed from here"
            return
        }
        val list = visible.value
        val index = list.indexOfFirst { it.name == session }
        // A killed pane leaves a split of the remaining two, or collapses to the one survivor.
        if (_panes.value.has(session)) {
            val rest = _panes.value.slots.filter { it.session != session }
            if (rest.size >= 2) {
                setPanes(PaneSelection(rest, rest.last().session))
                if (_selected.value == session) {
                    setSelected(rest.first().session, true)
                }
            } else {
                setPanes(PaneSelection())
                rest.firstOrNull()?.let { setSelected(it.session, true) }
            }
        } else if (_selected.value == session) {
            // Selection moves to the next session in the list, or the previous one when the killed
            // session was last. With none left, the overlay closes.
            val next = list.getOrNull(index + 1) ?: list.getOrNull(index - 1)
            select(next?.name, next != null)
            if (next == null) {
                _overlay.value = false
            }
        }
        // Hidden before the request is sent, so the row disappears at once rather than after the
        // next frame.
        _pendingDeletes.value = _pendingDeletes.value + session
        // The rule outcome is passed along, so a forced kill of a protected session is still
        // marked as not killable.
        viewModelScope.launch { runAction { runKill(killable, session) } }
    }

    fun applyStep(step: PaneStep) {
        val refused = step.refused
        var focus = step.focus
        val sel = step.sel
        if (refused != null) {
            VoiceActions.showToast(
                if (refused == Refusal.FULL) "Three panes is the limit \u2014 drop one first"
                else "No room for another pane at this width"
            )
            return
        }
        // An unchanged selection with no focus is a no-op.
        if (sel != _panes.value || focus != null) {
            if (sel.active) {
                setPanes(sel)
                if (focus != null) {
                    setSelected(focus, true)
                    // The focus already sent covers the new panes, so nothing further is needed.
                    return
                }
            } else {
                // An inactive result collapses to a single pane, focusing its first remaining slot
                // if there is one.
                focus = sel.slots.firstOrNull()?.session ?: focus
                setPanes(PaneSelection())
                if (focus != null) {
                    setSelected(focus, true)
                }
            }
        }
    }

    fun chatBack() {
        // The current chat is popped and the previous one reopened as a chat. select also leaves
        // any split.
        if (chatHistory.size > 1) {
            chatHistory.removeAt(chatHistory.lastIndex)
            val session = chatHistory.last()
            _terminalMode.value = _terminalMode.value - session
            select(session, true)
            return
        }
        // At the root of the history, back closes the overlay instead.
        chatHistory.clear()
        closeOverlay()
    }

    fun closeOverlay() {
        _overlay.value = false
        _fullscreen.value = false
    }

    /** Tap-tap close: arm, then close, then offer and perform a force kill. */
    fun closeTap(session: String) {
        // Each tap cancels the running timer, so a stage only expires three seconds after the most
        // recent tap.
        closeTimers.remove(session)?.cancel()
        when (_closeStage.value[session]) {
            null -> {
                setStage(session, CloseStage.ARMED)
                closeTimers[session] = viewModelScope.launch {
                    delay(3_000)
                    closeTimers.remove(session)
                    setStage(session, null)
                }
            }
            CloseStage.ARMED -> {
                val entry = state.value?.sessions?.find { it.name == session }
                // Shell sessions that match the orphan rule skip the CLOSING stage and are killed
                // on the second tap.
                if (entry != null && entry.harness == "SH" &&
                    SessionRules.ORPHAN_CLOSABLE.matches(entry.name)
                ) {
                    kill(session)
                    return
                }
                // CLOSING has no timer. It stays until another tap or until the instance id
                // changes.
                setStage(session, CloseStage.CLOSING)
                viewModelScope.launch { injectCloseDown(session) }
            }
            CloseStage.CLOSING -> {
                setStage(session, CloseStage.FORCE)
                // The force-kill offer lapses back to no stage after three seconds.
                closeTimers[session] = viewModelScope.launch {
                    delay(3_000)
                    closeTimers.remove(session)
                    setStage(session, null)
                }
            }
            CloseStage.FORCE -> kill(session)
        }
    }

    fun cycleChat() {
        val chats = visible.value.filter { SessionRules.isClaudeN(it.name) }
        if (chats.isEmpty()) return
        val index = chats.indexOfFirst { it.name == _selected.value }
        // With three chats, the selection at index 2 wraps to index 0. A selection that is not a
        // chat counts as index 0, so the second chat opens.
        openChat(chats[(chats.size + index.coerceAtLeast(0) + 1) % chats.size].name)
    }

    fun focusPane(session: String) {
        if (_panes.value.has(session) && _selected.value != session) {
            setSelected(session, true)
        }
    }

    fun openChat(session: String) {
        _terminalMode.value = _terminalMode.value - session
        select(session, true)
        if (!_overlay.value) {
            // Opening from a closed overlay starts a fresh history.
            chatHistory.clear()
        }
        // Reopening the chat already on top adds no duplicate entry.
        if (chatHistory.lastOrNull() != session) {
            chatHistory.add(session)
        }
        _overlay.value = true
    }

    fun openTerminal(session: String) {
        _terminalMode.value = _terminalMode.value + session
        select(session, true)
        _overlay.value = true
    }

    fun refreshGates() {
        viewModelScope.launch { api.refreshGates() }
    }

    fun rename(session: String, label: String) {
        viewModelScope.launch { runAction { api.rename(session, label) } }
    }

    /** Selects [session], leaving any split first. */
    fun select(session: String?, focus: Boolean) {
        // A split is left before a single selection is made, so panes and selection never
        // disagree.
        if (_panes.value.slots.isNotEmpty()) {
            setPanes(PaneSelection())
        }
        setSelected(session, focus)
    }

    fun setPane(pane: Pane) {
        _pane.value = pane
    }

    fun setPanes(selection: PaneSelection) {
        _panes.value = selection
        // An inactive split is saved as an empty string, which restore treats as no split.
        local.putString(
            "panes",
            if (!selection.active) ""
            else selection.slots.joinToString(",") { "${it.session}:${if (it.terminal) "t" else "c"}" }
        )
        // Only chat-capable sessions carry a chat/terminal mode, so other slots leave the set
        // untouched.
        for (slot in selection.slots.filter { SessionRules.isClaudeN(it.session) }) {
            _terminalMode.value =
                if (slot.terminal) _terminalMode.value + slot.session
                else _terminalMode.value - slot.session
        }
    }

    fun setSelected(session: String?, focus: Boolean) {
        _selected.value = session
        Shortcuts.selected.value = session
        local.putString("selected", session)
        // The server is told about focus only for a non-null session with focus requested.
        if (session != null && focus) {
            lastFocusWrite = System.currentTimeMillis()
            viewModelScope.launch { runSetSelected(session) }
        }
    }

    fun setStage(session: String, stage: CloseStage?) {
        _closeStage.value =
            if (stage == null) _closeStage.value - session
            else _closeStage.value + (session to stage)
        if (stage == null) {
            stageInstance.remove(session)
            return
        }
        // Only the first stage records the instance id, so ARMED → CLOSING → FORCE all compare
        // against the instance that was first tapped.
        if (!stageInstance.containsKey(session)) {
            stageInstance[session] = state.value?.sessions?.find { it.name == session }?.instanceId
        }
    }

    fun showsChat(session: String): Boolean =
        SessionRules.isClaudeN(session) && session !in _terminalMode.value

    /** Highlights [session] as newly launched; the highlight clears itself after a while. */
    fun markNew(session: String) {
        _newSession.value = session
        viewModelScope.launch { runMarkNew(session) }
    }

    /** Drops the card of a session the server no longer runs ([code] 4: gone, 2: not running);
     *  only its background task is cleared on the server. */
    fun kill(session: String, code: Int) {
        setStage(session, null)
        _pendingDeletes.value = _pendingDeletes.value + session
        viewModelScope.launch { runKill(false, session) }
    }

    fun openGateSession(id: String) {
        viewModelScope.launch { runOpenGateSession(id) }
    }

    fun retryNow() {
        viewModelScope.launch { runRetryNow() }
    }

    /** New display prefs: shown at once, kept locally (by the prefs collector) and sent. */
    fun setPrefs(p: SessionPrefs) {
        _prefs.value = p
        viewModelScope.launch { runSetPrefs(p) }
    }

    fun setWide(wide: Boolean) {
        wideLayout = wide
    }

    /** Shows [message] in the error banner, or clears it with null. */
    fun toast(message: String?) {
        _error.value = message
    }

    /** Dismisses a card's idle state locally and tells the server (see forceIdle). */
    fun forceSessionIdle(entry: SessionEntry) {
        _forcedIdle.value = _forcedIdle.value + entry.name
        viewModelScope.launch { forceIdle(entry.name) }
    }

    /** Asks the account manager to wake all accounts; [onDone] gets whether it went through. */
    fun wakeAll(onDone: (Boolean) -> Unit) {
        viewModelScope.launch { WakeAll(this@SessionsViewModel, onDone)() }
    }

    /**
     * Extends the panes along the list: the session [delta] rows from the focused one joins them
     * ([terminal]: as a terminal). A single selection becomes the first pane; the pane rules may
     * refuse the step (PaneRules.add).
     */
    fun step(delta: Int, terminal: Boolean) {
        val rows = visible.value.map { it.name }
        val cur = _panes.value.cursor ?: _selected.value ?: return
        val i = rows.indexOf(cur)
        val next = rows.getOrNull(i + delta)?.takeIf { i >= 0 } ?: return
        if (_panes.value.has(next)) {
            setSelected(next, true)
            return
        }
        val base = if (_panes.value.active) _panes.value
            else PaneSelection(listOf(PaneSlot(cur, !showsChat(cur))), cur)
        applyStep(add(base, PaneSlot(next, terminal || !showsChat(next)), ArrayList(rows), windowDp))
    }

    /**
     * The owner screen is up for [host]: while it stays, the server's display prefs are loaded
     * once, the heal tasks are polled and a feed that never delivers is flagged as stuck.
     */
    suspend fun bindHost(host: AppHost) = coroutineScope {
        check(host === app) { "bound to another host" }
        launch { PrefsLoader(this@SessionsViewModel).run() }
        launch { HealTasksPoller(this@SessionsViewModel).run() }
        launch { StuckWatcher(this@SessionsViewModel).run() }
    }

    /** Retry now, from the list's reconnecting row. */
    fun connect() {
        _stuck.value = false
        retryNow()
    }

    /** Fetches the heal-task info once, after a card is selected. */
    fun refreshStatus() {
        viewModelScope.launch {
            runCatching { api.sessionTasks() }.onSuccess { r -> _healTasks.value = r.heal_tasks }
        }
    }

    /** Removes a local recording at once, then its uploaded copy, if it has one. */
    suspend fun deleteRecording(recording: LocalRecording) {
        Recordings.delete(recording.id)
        recording.r2Key?.let { key -> runCatching { api.deleteVoiceRecording(key) } }
    }

    /** The user touched or typed: holds off the server's focus mirror for a while. */
    fun typing() {
        val now = System.currentTimeMillis()
        lastTyping = now
        lastUserActivity = now
    }
}
