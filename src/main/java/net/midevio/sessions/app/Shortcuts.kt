package net.midevio.sessions.app

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * The shortcut bus between MainActivity (keys, launcher shortcuts, links) and the owner screen,
 * plus the key-hold flags and the help overlay's state.
 */
object Shortcuts {
    private val _events = MutableSharedFlow<Shortcut>(replay = 1, extraBufferCapacity = 16)
    /** The last command is replayed to a collector that starts late (a cold start from a link). */
    val events: SharedFlow<Shortcut> = _events

    /** The selected session, mirrored from the sessions model. */
    val selected = MutableStateFlow<String?>(null)
    /** A chat asked to open that the screen has not shown yet. */
    val openChat = MutableStateFlow<String?>(null)

    val helpVisible = MutableStateFlow(false)
    val helpQuery = MutableStateFlow("")

    @Volatile var ctrlLHeld = false
    @Volatile var dictateHeld = false
    @Volatile var volUpHeld = false
    @Volatile var multiPaneActive = false

    /** Whether the chat composer is focused; set by the owner screen. */
    @Volatile var chatFocused: () -> Boolean = { false }

    fun emit(shortcut: Shortcut) {
        _events.tryEmit(shortcut)
    }

    /** Drops the replayed command once it has been handled. */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    fun consume() = _events.resetReplayCache()

    fun hideHelp() {
        helpVisible.value = false
        helpQuery.value = ""
    }

    /** Volume-Down is push-to-talk dictation into the selected session, like Ctrl+D. */
    fun volumeDown(down: Boolean, repeatCount: Int) {
        if (down) {
            if (repeatCount == 0 && !dictateHeld) {
                dictateHeld = true
                emit(Shortcut.DictateHold(true))
            }
        } else if (dictateHeld) {
            dictateHeld = false
            emit(Shortcut.DictateHold(false))
        }
    }

    /** A launcher shortcut's `seq1_action`. */
    fun fromAction(action: String) {
        when (action) {
            "resume" -> emit(Shortcut.ResumeSession)
            "record" -> emit(Shortcut.RecordArmed)
            "gates" -> emit(Shortcut.OpenGate(null, false))
            "notes" -> emit(Shortcut.OpenNotes)
        }
    }
}
