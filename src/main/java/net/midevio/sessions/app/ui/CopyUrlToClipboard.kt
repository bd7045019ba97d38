package net.midevio.sessions.app.ui

import net.midevio.kit.ui.Kit

/** Copies the given URL to the clipboard. */
internal fun copyUrlToClipboard(url: String) {
    // The URL goes to the clipboard exactly as given.
    copyToClipboard(url)
}

/** Copies [text] to the clipboard through the app; before the app is up it does nothing. */
internal fun copyToClipboard(text: String) {
    Kit.current?.copyToClipboard(text)
}
