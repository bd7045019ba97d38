package net.midevio.sessions.app.ui

import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.PrincipalApi

// The host's "view as" calls (the person sheet starts a view, the pill acts in it and ends it),
// and the principal plane's client for whoever the principal app is showing.

/**
 * Opens a view as [person]; with null, ends on the server the view that [ViewAs.clear] has just
 * left. Null when that could not be done.
 */
suspend fun AppHost.viewAs(person: Person?, minutes: Int = 0): Unit? =
    if (person != null) ViewAs.open(this, person.npub) else ViewAs.endOnServer(this)

/** Leaves the open view, here and on the server. */
suspend fun AppHost.exitViewAs() = ViewAs.back(this)

/** Starts acting in the open view; null when accepted, else what went wrong. */
suspend fun AppHost.actAs(reason: String): String? = ViewAs.act(this, reason)

/** The id of the view the backend is serving, the one that local clearing ends. */
fun backendViewerName(): String? = ViewAs.state.value?.viewId

/** Time left until [until] (epoch seconds), as m:ss. */
fun countdown(until: Long, now: Long): String {
    val left = (until - now).coerceAtLeast(0)
    return "%d:%02d".format(left / 60, left % 60)
}

/** The pill's description for accessibility: who is being viewed, and how. */
val ViewAs.Active.pillDescription: String
    get() = "Viewing as $label, ${if (mode == "support") "support" else "preview"}. Tap for options, hold to go back."

/**
 * The principal plane as the principal app should see it: through the open view's token while the
 * owner views as someone, else as the signed-in principal.
 */
val AppHost.api: PrincipalApi
    get() = if (ViewAs.state.value != null) {
        PrincipalApi((this as net.midevio.sessions.app.SessionsApp).http) { ViewAs.state.value?.token }
    } else {
        PrincipalSession.api(this)
    }
