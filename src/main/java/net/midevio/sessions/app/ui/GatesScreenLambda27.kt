/*
 * Wraps two composable bodies in one callable object, chosen by kind. Each public constructor
 * fixes kind (0 or 1) and stores either the view model or the SendOnEnter in the shared target
 * field. invoke then casts target back to match. For kind 1, typed text flows from BasicTextField
 * through SendOnEnter.onValueChange and filter, and reaches onTextChange only when filter returns
 * non-null. The shimmer and composerText fields mean different things per kind: width flag and
 * initial text for GatesScreen, enabled flag and current value for the field.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.sp

import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.SessionsViewModel

// kind 0 redraws the whole gates screen, kind 1 draws its text input field
internal class GatesScreenLambda27 private constructor(
    private val kind:         Int,
    private val target:       Any,
    private val shimmer:      Boolean,
    private val composerText: String,
    private val onTextChange: (String) -> Unit,
    private val onSend:       () -> Unit
) {
    /**
     * Builds kind 0 with the view model as target; onTextChange becomes GatesScreen's onAnswer and
     * onSend its onClose.
     */
    constructor(
        viewModel:    SessionsViewModel,
        shimmer:      Boolean,
        composerText: String,
        onTextChange: (String) -> Unit,
        onSend:       () -> Unit
    ) : this(0, viewModel, shimmer, composerText, onTextChange, onSend)

    /**
     * Its parameter order and the SendOnEnter type keep this overload apart from the other one; it
     * builds kind 1.
     */
    constructor(
        onSend:       () -> Unit,
        composerText: String,
        sendOnEnter:  SendOnEnter,
        onTextChange: (String) -> Unit,
        shimmer:      Boolean
    ) : this(1, sendOnEnter, shimmer, composerText, onTextChange, onSend)

    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> GatesScreen(
                model    = target as SessionsViewModel,
                wide     = shimmer,
                initial  = composerText,
                onAnswer = onTextChange,
                onClose  = onSend,
            )
            else -> {
                // The cast holds because only the second constructor sets kind 1, and it stores a
                // SendOnEnter.
                val sendOnEnter = target as SendOnEnter
                // The value is fixed at construction, so the field shows edits only once a new
                // instance carries the updated composerText. The Done key calls onSend, and the
                // decoration box adds nothing around the bare field.
                BasicTextField(
                    value           = composerText,
                    onValueChange   = { newText -> sendOnEnter.onValueChange(composerText, newText, onTextChange) },
                    modifier        = Modifier.fillMaxWidth().tracksTextFocus(),
                    enabled         = shimmer,
                    textStyle       = mono(11).copy(color = Seq1.Display.copy(alpha = 0.9f), lineHeight = 16.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onSend() }),
                    maxLines        = 5,
                    cursorBrush     = SolidColor(Seq1.Teal),
                    decorationBox   = { innerTextField -> innerTextField() },
                )
            }
        }
    }
}

/** Hands [new] on to [onText] unless [filter] turned it into a send (see [SendOnEnter.filter]). */
internal fun SendOnEnter.onValueChange(old: String, new: String, onText: (String) -> Unit) {
    // A null result from filter drops the edit. Otherwise the returned string, not necessarily
    // new, is forwarded.
    filter(old, new)?.let(onText)
}
