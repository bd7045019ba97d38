package net.midevio.sessions.app.ui

/**
 * Process-wide UI state that outlives a screen: the rescue session held open until its grant
 * runs out, and the count of focused text fields. It is also the marker [LinkMetaLoader] stores
 * for a link that has no preview. Members that other parts of the app add live beside their
 * callers as extensions.
 */
object NoPreview {
    /** The rescue host and channel kept open after a grant, until the grant expires. */
    @Volatile var held: RescueHold.Held? = null

    /** Text fields that hold the focus now; read and written under this object's lock. */
    @Volatile var focused: Int = 0

    /** The held rescue session while its grant lasts, else null (and it is dropped). */
    fun current(): RescueHold.Held? {
        val h = held ?: return null
        if (h.expiresAt > System.currentTimeMillis() / 1000) return h
        held = null
        return null
    }

    /** Whether a text field has the focus. */
    fun hasFocus(): Boolean = synchronized(this) { focused > 0 }
}
