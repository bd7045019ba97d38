package net.midevio.kit.core

/**
 * A merged callback class of the decompiled panes: [kind] 9 is the back action of a pane that
 * shows no back button, so it does nothing.
 */
class Ed25519Callbacks(private val kind: Int) : () -> Unit {
    override fun invoke() = Unit
}
