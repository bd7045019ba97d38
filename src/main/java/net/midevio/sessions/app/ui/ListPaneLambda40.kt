package net.midevio.sessions.app.ui

import net.midevio.sessions.core.SessionPrefs

/** Writes one toggled switch into a copy of the session prefs and hands it to save. */
class ListPaneLambda40(
    val save: (SessionPrefs) -> Unit,
    val p: SessionPrefs,
    val classId: Int,
) : Function1<Any?, Any> {
    /**
     * Each classId replaces exactly one flag and keeps p's other values.
     */
    override fun invoke(p1: Any?): Any {
        val checked = p1 as Boolean
        when (classId) {
            0 -> {
                val prefs = p.copy(showInboxSessions = checked)
                save.invoke(prefs)
            }
            1 -> {
                val prefs = p.copy(showParkedSessions = checked)
                save.invoke(prefs)
            }
            2 -> {
                val prefs = p.copy(showHealSessions = checked)
                save.invoke(prefs)
            }
            else -> {
                val prefs = p.copy(showPasnSessions = checked)
                save.invoke(prefs)
            }
        }
        return Unit
    }
}
