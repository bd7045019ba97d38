package net.midevio.sessions.app.ui

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp

// Host calls the people and principal screens make, until AppHost declares them (its members win).

/**
 * Asks the app to fetch its state again after a change made elsewhere (a grant paused, a person
 * removed). The screens reload what they show themselves; the app's session list follows its own
 * live feed, so there is nothing more to fetch until AppHost declares a refresh of its own.
 */
fun AppHost.refresh() = Unit

/** A short notice over whatever is on screen. */
fun AppHost.showBulletin(text: String) {
    val app = this as SessionsApp
    Handler(Looper.getMainLooper()).post { Toast.makeText(app, text, Toast.LENGTH_LONG).show() }
}

/** Puts [text] on the clipboard. */
fun AppHost.copyToClipboard(text: String) = (this as SessionsApp).copyToClipboard(text)
