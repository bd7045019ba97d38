package net.midevio.sessions.app

/**
 * One verdict of the selection rules. `sel` is the selection after the step, `focus` the session to
 * focus, and `refused` carries why an add was turned away.
 */
data class PaneStep(val sel: PaneSelection, val focus: String?, val refused: Refusal?)
