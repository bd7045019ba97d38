package net.midevio.sessions.core

/** Text shown on the restore progress screen. */
object RestoreProgressText {

    /** A headline, an optional detail line, and whether the text reports a problem. */
    data class Lines(val headline: String, val detail: String?, val problem: Boolean)

    /** Human labels for each restore step. */
    val STEP_TITLES: Map<String, String> = mapOf(
        "network" to "Connecting to the internet",
        "unlock" to "Unlocking the backup",
        "secrets" to "Restoring keys and settings",
        "packages" to "Installing system software",
        "repos" to "Downloading the code",
        "databases" to "Restoring local databases",
        "build" to "Building the Corvid programs",
        "services" to "Starting the services",
        "tunnel" to "Switching corvid.example over to this server",
        "role" to "Taking over api.corvid.example",
        "finish" to "Final checks",
    )

    /** "just now", "3 min ago", "2 h ago". */
    fun ago(seconds: Long): String = when {
        /**
         * Integer division truncates: 90 s shows "1 min ago", 5399 s "89 min ago", 5400 s "1 h
         * ago", 172800 s "2 days ago". Negative input shows "just now".
         */
        seconds < 90L -> "just now"
        seconds < 5400L -> "${seconds / 60} min ago"
        seconds < 172800L -> "${seconds / 3600} h ago"
        else -> "${seconds / 86400} days ago"
    }

    /**
     * The headline and detail for the last [progress] report at [now] (epoch seconds). Branch
     * order matters: a failed report wins even on the finish step, a finished report is never
     * flagged stale, and only the remaining reports are checked against age 7200.
     */
    fun lines(progress: RestoreProgress?, now: Long): Lines {
        if (progress == null) {
            return Lines("No rebuild has reported yet.", "A rebuild from the restore stick reports each step here.", false)
        }
        // Age is clamped at zero when receivedAt is later than now.
        val age = (now - progress.receivedAt).coerceAtLeast(0L)
        // The step count appears only when both step_no and steps are present, for example
        // "Step 3 of 7".
        val stepCount = if (progress.n("step_no") != null && progress.n("steps") != null) {
            "Step " + progress.n("step_no") + " of " + progress.n("steps")
        } else {
            null
        }
        // The title falls back in order: "title", then the STEP_TITLES entry for "step", then the
        // raw step, then "".
        val title = progress.s("title") ?: STEP_TITLES[progress.s("step") ?: ""] ?: progress.s("step") ?: ""
        val heading = listOfNotNull(stepCount, title).joinToString(", ")
        // The host suffix is added only for a non-empty host.
        val where = progress.s("host")?.let { " on $it" } ?: ""
        return when {
            progress.s("status") == "failed" -> {
                val what = progress.s("what")
                val next = progress.s("next")
                val detail = listOfNotNull(what, next?.let { "Next: $it" }).joinToString(" ")
                Lines(heading + " FAILED " + ago(age) + where + ".", detail.ifEmpty { null }, true)
            }
            progress.s("status") == "ok" && progress.s("step") == "finish" -> {
                // Only string primitives are kept; only the count and the first warning are shown.
                val warnings = (progress.raw["warnings"] as? kotlinx.serialization.json.JsonArray)
                    ?.mapNotNull { (it as? kotlinx.serialization.json.JsonPrimitive)?.takeIf { p -> p.isString }?.content }
                    ?: emptyList()
                val detail = if (warnings.isNotEmpty()) "${warnings.size} warning(s): ${warnings.first()}" else null
                Lines("Rebuild finished " + ago(age) + where + ".", detail, false)
            }
            // No report for a long while: flag it as a problem.
            age > 7200L -> Lines(heading + " done " + ago(age) + where + ".", "Nothing since. The server may have stopped: look at its screen.", true)
            else -> Lines(heading + " done " + ago(age) + where + ".", "Working on the next step.", false)
        }
    }
}
