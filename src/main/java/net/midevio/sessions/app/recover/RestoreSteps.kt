package net.midevio.sessions.app.recover

/**
 * The four restore steps, in order.
 */
object RestoreSteps {

    /**
     * Each step depends on the one before, so list order is the order the user performs them.
     */
    val STEPS = listOf(
        "Phone: open Sessions, tap Recover, plug in a stick, then tap Write.",
        "Plug the stick into the new server and switch it on.",
        "Check the disk shown on screen is the right one, then tap your YubiKey.",
        "Only if it asks: plug in the Crucial drive.",
    )

    /** Escapes text for use in HTML. */
    fun esc(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
