package net.midevio.sessions.app

import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.SessionRules

/**
 * The session list's order for the saved [sortOrder]. Names containing [search] come first. Then
 * "recent" puts the sessions with the latest message sent ([lastSent], epoch ms) first; any other
 * order ("numeric", the default) sorts by [SessionRules.sortTier] and then by name, with the digits
 * of a name compared as numbers (claude2 before claude10).
 */
fun SessionRules.comparator(sortOrder: String, lastSent: Map<String, Long>, search: String): Comparator<SessionEntry> {
    val q = search.trim().lowercase()
    val bySearch = compareBy<SessionEntry> { q.isNotEmpty() && q !in it.name.lowercase() }
    val byOrder = if (sortOrder == "recent") {
        compareByDescending<SessionEntry> { lastSent[it.name] ?: 0L }.then(byName)
    } else {
        compareBy<SessionEntry> { sortTier("", it) }.then(byName)
    }
    return bySearch.then(byOrder)
}

/** A name's runs of digits and of other characters. */
private val runs = Regex("""\d+|\D+""")

/** Name order with runs of digits compared by value. */
private val byName = Comparator<SessionEntry> { a, b ->
    val x = runs.findAll(a.name).map { it.value }.toList()
    val y = runs.findAll(b.name).map { it.value }.toList()
    for (i in 0 until minOf(x.size, y.size)) {
        val (p, q) = x[i] to y[i]
        val c = if (p[0].isDigit() && q[0].isDigit()) {
            p.trimStart('0').length.compareTo(q.trimStart('0').length).takeIf { it != 0 }
                ?: p.trimStart('0').compareTo(q.trimStart('0'))
        } else p.compareTo(q)
        if (c != 0) return@Comparator c
    }
    x.size.compareTo(y.size)
}
