package net.midevio.sessions.app.ui

/** The chat's swipe to switch chats: where a released swipe goes. */
object ChatSwipe {
    /** To the next chat, back to the previous one, or nowhere (the pane springs back). */
    enum class Nav { NEXT, BACK, NONE }
}
