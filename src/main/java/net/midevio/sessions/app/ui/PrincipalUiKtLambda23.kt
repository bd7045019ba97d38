package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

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
) : Function2<Composer, Int, Unit> {
    /**
     * The incoming flags are ignored and the saved ones are reused.
     */
    override fun invoke(composer: Composer, flags: Int) {
        PrincipalUiKt.PField(
            name,
            onValueChange,
            label,
            hint,
            enabled,
            secret,
            composer,
            updateChangedFlags(changedFlags or 1),
            defaults
        )
    }
}
