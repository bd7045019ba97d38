package net.midevio.sessions.app

/** What the screens ask of the platform outside the host. */
object PlatformBridge {
    /** Puts [text] on the clipboard; without an installed platform nothing happens. */
    fun copyText(text: String) {
        Platform.current?.copyToClipboard(text)
    }
}
