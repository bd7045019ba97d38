package net.midevio.sessions.app.ui

import net.midevio.sessions.core.SessionPrefs

/** Writes one toggled switch into a copy of the session prefs and hands it to save. */
class ListPaneLambda40(
    val save: (SessionPrefs) -> Unit,
    val p: SessionPrefs,
    val classId: Int,
) : Function1<Any?, Any> {
    /**
     * Each classId replaces exactly one flag. The copy mask decides which one: a cleared bit takes
     * the passed value, and a set bit keeps p's value.
     */
    override fun invoke(p1: Any?): Any {
        val checked = p1 as Boolean
        when (classId) {
            0 -> {
                // 119 clears only bit 3, so the false arguments in the other slots are ignored.
                val prefs = SessionPrefs.`copy$default`(p, false, false, checked, false, 119)
                save.invoke(prefs)
            }
            1 -> {
                // 111 clears only bit 4.
                val prefs = SessionPrefs.`copy$default`(p, false, false, false, checked, 111)
                save.invoke(prefs)
            }
            2 -> {
                // 126 clears only bit 0.
                val prefs = SessionPrefs.`copy$default`(p, checked, false, false, false, 126)
                save.invoke(prefs)
            }
            else -> {
                // 123 clears only bit 2.
                val prefs = SessionPrefs.`copy$default`(p, false, checked, false, false, 123)
                save.invoke(prefs)
            }
        }
        return Unit
    }
}
