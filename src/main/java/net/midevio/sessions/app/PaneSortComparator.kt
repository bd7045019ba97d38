package net.midevio.sessions.app

import java.util.ArrayList

/** Orders slots by their session's index in `lives`; sessions not listed go last. */
internal class PaneSortComparator(private val lives: ArrayList<String>) : Comparator<PaneSlot> {
    override fun compare(a: PaneSlot, b: PaneSlot): Int {
        // Unlisted sessions map to Int.MAX_VALUE, so they tie and sort after every listed one.
        val ia = lives.indexOf(a.session).let { if (it < 0) Int.MAX_VALUE else it }
        val ib = lives.indexOf(b.session).let { if (it < 0) Int.MAX_VALUE else it }
        return compareValues(ia, ib)
    }
}
