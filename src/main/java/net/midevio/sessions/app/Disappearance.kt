package net.midevio.sessions.app

/**
 * The selected session's momentary disappearance from the state frames (StateUpdate): [source] is
 * the session seen missing, [headerLimit] the time (ms) it was first seen missing.
 */
class Disappearance {
    @Volatile var source: String? = null
    @Volatile var headerLimit: Long = 0L
}
