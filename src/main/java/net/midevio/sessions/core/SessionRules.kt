package net.midevio.sessions.core

/**
 * Regex constants and sort tiers for session names.
 */
object SessionRules {
    /** claudeN or opencodeN — human-facing sessions */
    val HUMAN: Regex = Regex("""^(claude|opencode)\d+$""")

    /** claudeN sessions */
    val CLAUDE_N: Regex = Regex("""^claude\d+$""")

    /** Orphan-closable background sessions */
    val ORPHAN_CLOSABLE: Regex = Regex("""^(heal-.+|intel-.+|refactor-claude-md-.+)$""")

    // Sort tiers — lower number = higher on list
    //   0 – primary session
    //   1 – everything else
    //   2 – pasn-* and seq1
    //   3 – heal-* (sorted last)

    fun isClaudeN(name: String): Boolean = CLAUDE_N.matches(name)

    /**
     * Returns 0 to 3, and lower tiers sort higher: the primary gets 0, "seq1" gets 2 and "heal-x"
     * gets 3.
     */
    fun sortTier(primaryName: String, entry: SessionEntry): Int = when {
        // This is checked first, so a primary named heal-* or pasn-* still sorts to the top.
        entry.name == primaryName          -> 0
        entry.name.startsWith("heal-")     -> 3
        entry.name.startsWith("pasn-")     -> 2
        entry.name == "seq1"               -> 2
        else                               -> 1
    }
}
