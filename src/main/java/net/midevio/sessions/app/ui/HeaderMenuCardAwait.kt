package net.midevio.sessions.app.ui

/**
 * Effect body for the header menu that does no work and returns at once.
 */
@Suppress("RedundantSuspendModifier", "UnusedParameter")
suspend fun awaitSystemDrawer(hasSystem: Boolean) = Unit
