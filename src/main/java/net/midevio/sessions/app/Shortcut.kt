package net.midevio.sessions.app

/**
 * A command from a hardware key, a launcher shortcut, a notification or a link, routed by the
 * owner screen's shortcut collector.
 */
sealed interface Shortcut {
    data object Up : Shortcut
    data object Down : Shortcut
    data object PaneLeft : Shortcut
    data object PaneRight : Shortcut
    data object ToMessages : Shortcut
    data object ChatReturn : Shortcut
    data object CloseSelected : Shortcut
    data object CollapsePanes : Shortcut
    data object ResumeSession : Shortcut
    data object RecordArmed : Shortcut
    data object OpenNotes : Shortcut
    data object OpenCosign : Shortcut
    data object OpenRescue : Shortcut

    /** Push-to-talk dictation: [down] on key-down, false on key-up. */
    data class DictateHold(val down: Boolean) : Shortcut
    /** Extend the pane set along the list by [delta] rows. */
    data class ExtendPanes(val delta: Int, val terminal: Boolean) : Shortcut
    /** Focus pane (or region) [number], 1 to 3. */
    data class FocusPane(val number: Int) : Shortcut
    data class OpenChat(val session: String) : Shortcut
    data class OpenSign(val id: String) : Shortcut

    /** The gates surface, focused on [gateKey] when set; [mutualAid] opens the gate's session. */
    data class OpenGate(val gateKey: String?, val mutualAid: Boolean) : Shortcut {
        val id: String? get() = gateKey
        val talk: Boolean get() = mutualAid
    }
}
