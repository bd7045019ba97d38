package net.midevio.sessions.app.ui

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import net.midevio.sessions.app.AppHost

class PrincipalsScreenLambda1(
    changed: Int,
    val variant: Int,
    val onBack: Function0<*>,
    val host: AppHost,
    val flag: Boolean,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val composer = composerArg as ComposerImpl
        when (variant) {
            0 -> PrincipalsScreen(host, flag, onBack, composer, updateChangedFlags(385))
            1 -> PrincipalsScreen(host, flag, onBack, composer, updateChangedFlags(385))
            else -> RestoreCosignScreen(host, flag, onBack, composer, updateChangedFlags(385))
        }
        return Unit
    }
}
