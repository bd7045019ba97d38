package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable

// Recomposes PField with the arguments it was first called with.
internal class PrincipalUiKtLambda23(
    private val name: String,
    private val onValueChange: Function1<String, Unit>,
    private val label: String,
    private val hint: String,
    private val enabled: Boolean,
    private val secret: Boolean,
    private val changedFlags: Int,
    private val defaults: Int,
) {
    /**
     * The saved flags are not used.
     */
    @Composable
    operator fun invoke() {
        PField(
            name,
            onValueChange,
            label,
            hint,
            enabled,
            secret,
        )
    }
}
