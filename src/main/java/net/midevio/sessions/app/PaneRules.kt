package net.midevio.sessions.app

private const val MAX_PANES = 3

/**
 * Adds `slot` to `sel` keeping the `lives` order, or refuses when the row would not carry it.
 *
 * Refusals:
 * - [Refusal.FULL] when the row would hold more than [MAX_PANES] panes.
 * - [Refusal.NO_ROOM] when the panes' widths (460 per terminal, 340 otherwise) exceed `width` less a
 *   reserved share of 26% of it, kept between 320 and 440.
 */
fun add(sel: PaneSelection, slot: PaneSlot, lives: ArrayList<String>, width: Float): PaneStep {
    // sortedWith is stable, so sessions missing from `lives` keep their checked order at the end.
    val next = (sel.slots + slot).sortedWith(PaneSortComparator(lives))
    // FULL is checked first, so an overfull row never reports NO_ROOM.
    if (next.size > MAX_PANES) return PaneStep(sel, null, Refusal.FULL)
    val carried = next.sumOf { (if (it.terminal) 460f else 340f).toDouble() }
    // Width 1200: 312 rises to 320, giving a budget of 880; two terminals (920) are refused, a
    // terminal plus another pane (800) fits.
    val budget = width - (width * 0.26f).coerceIn(320f, 440f)
    if (carried <= budget) return PaneStep(PaneSelection(next, slot.session), slot.session, null)
    // A refusal returns `sel` unchanged, with no focus.
    return PaneStep(sel, null, Refusal.NO_ROOM)
}
