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
}
