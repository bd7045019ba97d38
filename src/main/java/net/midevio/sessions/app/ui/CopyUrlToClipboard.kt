package net.midevio.sessions.app.ui

/** Copies the given URL to the clipboard. */
internal fun copyUrlToClipboard(url: String) {
    // The URL goes to the clipboard exactly as given.
    copyToClipboard(url)
}
