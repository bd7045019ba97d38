/*
 * Stores the arguments of one composable call in loosely typed fields and replays that call when
 * invoked, picking PendingQuestionSlot or PButton by kind. Each public constructor decides which
 * field carries which argument, and invoke casts them back using the same mapping.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import net.midevio.sessions.app.SessionsViewModel

/**
 * Calls [PendingQuestionSlot] (kinds 0 and 1) or [PButton] (kind 2) again with the arguments they were
 * last composed with.
 */
class PendingQuestionSlotLambda private constructor(
    private val kind: Int,
    @JvmField val owner: Any?,
    @JvmField val text: String,
    @JvmField val extra: Any?,
    @JvmField val flag: Boolean,
    val color: Color,
) {
    /**
     * Button form: the label goes into owner and onClick into extra, which the PButton branch
     * casts back.
     */
    constructor(text: String, label: String, enabled: Boolean, color: Color, onClick: () -> Unit) :
        this(2, label, text, onClick, enabled, color)

    /**
     * Kind must be 0 or 1 here, and both replay the same way; any other value reaches the PButton
     * branch, whose casts fail on a view model.
     */
    constructor(model: SessionsViewModel, text: String, modifier: Modifier, flag: Boolean, color: Color, kind: Int) :
        this(kind, model, text, modifier, flag, color)

    @Composable
    operator fun invoke() {
        when (kind) {
            0, 1 -> {
                val model = owner as SessionsViewModel
                val modifier = extra as Modifier
                PendingQuestionSlot(model, text, modifier, flag, color)
            }
            else -> {
                @Suppress("UNCHECKED_CAST") val onClick = extra as () -> Unit
                PButton(text, owner as String, flag, color, onClick)
            }
        }
    }
}
