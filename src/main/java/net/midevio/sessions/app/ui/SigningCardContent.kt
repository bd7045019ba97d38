/*
 * Renders parts of a signing card's key-entry and message UI from one shared nullable string
 * state, picked by a fixed integer case. The placeholder cases draw faint hint text behind a
 * caller-supplied inner field, but only while the state is empty. The message cases show the state
 * as a full-width, centred row. Case 6 builds a masked single-line field that edits the same state
 * and decorates itself by constructing case 7, which falls into the default key placeholder, so
 * typing and hint visibility both follow one value.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.password
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono

// Each classId selects one of the signing card's field decorations, message rows or the paper key field.
class SigningCardContent(private val classId: Int, private val state: MutableState<String?>) {

    /**
     * The inner lambda is the field content that a decoration box receives. It defaults to
     * nothing, so message cases ignore it and placeholder cases then show only the hint.
     */
    @Composable
    operator fun invoke(inner: @Composable () -> Unit = {}) {
        when (classId) {
            0 -> {
                Box(contentAlignment = Alignment.CenterStart) {
                    // Placeholder cases assert that the state is non-null, so callers must hold a
                    // string there, possibly empty. The hint appears only for "" and disappears as
                    // soon as one character is typed.
                    if (state.value!!.isEmpty())
                        Text(
                            "YubiKey PIN",
                            color = Seq1.Display.copy(alpha = 0.25F),
                            style = mono(13),
                        )
                    // Drawn after the hint so that the text field sits on top of it in the same
                    // start-aligned box.
                    inner()
                }
            }

            // A null state renders as an empty teal row rather than failing, unlike the
            // placeholder cases.
            1 -> {
                Text(
                    state.value ?: "",
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Seq1.Teal.copy(alpha = 0.05F), RectangleShape)
                        .border(
                            1 . dp,
                            Seq1 . Teal . copy ( alpha = 0.2F ),
                            RectangleShape,
                        )
                        .padding(vertical = 6.dp),
                    color = Seq1.Teal.copy(alpha = 0.9F),
                    textAlign = TextAlign.Companion.Center,
                    style = mono(11),
                )
            }

            // Cases 2 and 3 render identically in amber, so only the chosen id differs between
            // them.
            2 -> {
                Text(
                    state.value ?: "",
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Seq1.Amber400.copy(alpha = 0.08F), RectangleShape)
                        .padding(vertical = 6.dp),
                    color = Seq1.Amber300,
                    textAlign = TextAlign.Companion.Center,
                    style = mono(11),
                )
            }

            3 -> {
                Text(
                    state.value ?: "",
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Seq1.Amber400.copy(alpha = 0.08F), RectangleShape)
                        .padding(vertical = 6.dp),
                    color = Seq1.Amber300,
                    textAlign = TextAlign.Companion.Center,
                    style = mono(11),
                )
            }

            // Shows the same PIN hint and layout as case 0.
            4 -> {
                Box(contentAlignment = Alignment.CenterStart) {
                    if (state.value!!.isEmpty())
                        Text(
                            "YubiKey PIN",
                            color = Seq1.Display.copy(alpha = 0.25F),
                            style = mono(13),
                        )
                    inner()
                }
            }

            // Shows a hint asking for the first line of the sheet, using the same empty-state
            // rule.
            5 -> {
                Box(contentAlignment = Alignment.CenterStart) {
                    if (state.value!!.isEmpty())
                        Text(
                            "First line of the sheet",
                            color = Seq1.Display.copy(alpha = 0.25F),
                            style = mono(13),
                        )
                    inner()
                }
            }

            // Every edit is written straight back into state, and recomposition then redraws this
            // field and its placeholder from the new value.
            6 -> {
                // Kept to a single line with autocorrect off, a password keyboard and a Done
                // action that only runs the default Done behaviour, while the visual
                // transformation masks each character.
                BasicTextField(
                    value = state.value!!,
                    onValueChange = { state.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(RecoverButtonHeight)
                        .tracksTextFocus()
                        .border(
                            1 . dp,
                            Seq1 . Display . copy ( alpha = 0.18F ),
                            RecoverButtonShape,
                        )
                        .padding(horizontal = 12 .dp, vertical = 11 .dp)
                        .testTag("rescue-unlock-paper-field")
                        .semantics(mergeDescendants = false) {
                            // Marks the node as a password for accessibility services, alongside
                            // the masking transformation set below.
                            password()
                        },
                    textStyle = mono(12).copy(
                        color = Seq1.Display.copy(alpha = 0.9F),
                    ),
                    keyboardOptions = KeyboardOptions(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done,
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(Seq1.Teal),
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            defaultKeyboardAction(ImeAction.Done)
                        },
                    ),
                    decorationBox = { innerTextField ->
                        SigningCardContent(7, state)(innerTextField)
                    },
                )
            }

            else -> {
                // Reached by id 7 from case 6's decoration box and by any other unmatched id, for
                // example 8 or -1.
                Box(contentAlignment = Alignment.CenterStart) {
                    if (state.value!!.isEmpty())
                        Text(
                            "AGE-SECRET-KEY-1\u2026 (first line of the sheet)",
                            color = Seq1.Display.copy(alpha = 0.25F),
                            style = mono(12),
                        )
                    // For case 6 this is innerTextField, the editable text that draws over the
                    // hint.
                    inner()
                }
            }
        }
    }
}
