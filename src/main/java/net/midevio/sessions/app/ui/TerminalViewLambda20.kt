/*
 * Wraps either a terminal scrollback driven by view-model state or a StateIcon button as one
 * Function2 called with a composer and change flags. Variant 0 reads the current lines and row
 * height from two states, remembers a RootScreenLambda28 callback keyed on the model and text, and
 * shows the lines filling all the space available. Variant 1 forwards an icon, label, description
 * and click handler to StateIcon.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.FillElement
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import net.midevio.sessions.app.SessionsViewModel

class TerminalViewLambda20 : Function2<Any?, Any?, Any?> {
    /**
     * Set by the constructor: 0 for the scrollback and 1 for the icon. invoke treats anything but
     * 0 as the icon case.
     */
    val variant: Int
    val model: Any
    val text: String
    val value: Any
    val rowHeight: Any

    constructor(icon: ImageVector, text: String, description: String, onClick: () -> Unit, changed: Int) {
        variant = 1
        model = icon
        this.text = text
        value = description
        rowHeight = onClick
    }

    constructor(model: SessionsViewModel, text: String, value: MutableState<*>, rowHeight: MutableState<*>) {
        variant = 0
        this.model = model
        this.text = text
        this.value = value
        this.rowHeight = rowHeight
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composerArg: Any?, changedArg: Any?): Any {
        when (variant) {
            0 -> {
                val viewModel = model as SessionsViewModel
                val linesState = value as State<*>
                val rowHeightState = rowHeight as State<*>
                val composer = composerArg as ComposerImpl
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Reading the state values during composition subscribes this body to them, so
                    // a change in lines or row height triggers recomposition here.
                    val lines = linesState.value as List<*>
                    val element: FillElement = SizeKt.FillWholeMaxSize
                    val modelChanged = composer.changedInstance(viewModel)
                    val key = text
                    val anyChanged = modelChanged or composer.changed(key)
                    var lambda = composer.rememberedValue()
                    // The callback is rebuilt only when the model instance or the text key
                    // changes; otherwise the remembered one is reused, so TerminalScrollback gets
                    // a stable callback.
                    if (anyChanged || lambda === Composer.Empty) {
                        lambda = RootScreenLambda28(viewModel, key)
                        composer.updateRememberedValue(lambda)
                    }
                    // Row height is held in pixels, truncated to Int and converted with the
                    // current density: 60.7 px at density 3.0 becomes 60 px, then 20dp.
                    TerminalScrollback(
                        lines,
                        element,
                        lambda as () -> Unit,
                        with(composer.consume(LocalDensity)) {
                            (rowHeightState.value as Number).toInt().toDp()
                        },
                        composer,
                        48,
                        0,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                // This branch has no skip check and calls StateIcon every time it runs.
                val icon = model as ImageVector
                val description = value as String
                val onClick = rowHeight as () -> Unit
                val composer = composerArg as ComposerImpl
                val updatedFlags = AnchoredGroupPath.updateChangedFlags(55)
                StateIcon(icon, text, description, onClick, composer, updatedFlags)
                return Unit
            }
        }
    }
}
