/*
 * Captures the arguments of ChatView, QuestionSplit or RecoverButton and calls that composable
 * again when invoked, chosen by classId. The fields hold untyped values and are cast back only at
 * call time. The order in which values are stored must therefore match each branch's casts, or the
 * cast fails with a ClassCastException.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import net.midevio.sessions.app.SessionsViewModel

internal class ChatViewLambda48(
    private val primary: Any?,
    private val secondary: Any?,
    private val flag: Boolean,
    private val callback: Function<*>,
    private val extra: Any?,
    private val classId: Int,
) {
    /**
     * Stores detail in primary and label in secondary. The RecoverButton branch reads them back
     * swapped, so the button still gets label first and detail second, with tone taken from extra.
     */
    constructor(label: String, detail: String, tone: Tone, flag: Boolean, callback: () -> Unit) :
        this(detail, label, flag, callback, tone, 2)

    // Re-runs the composable with the captured arguments
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        // Any classId other than 0 or 1 falls through to RecoverButton, and the convenience
        // constructor passes 2.
        when (classId) {
            0 -> {
                ChatView(
                    primary as SessionsViewModel,
                    secondary as String,
                    flag,
                    callback as () -> Unit,
                    extra as @Composable () -> Unit,
                )
            }

            1 -> {
                QuestionSplit(
                    primary as Modifier,
                    secondary as @Composable () -> Unit,
                    flag,
                    callback as (Any?) -> Unit,
                    extra as @Composable () -> Unit,
                )
            }

            else -> {
                RecoverButton(
                    secondary as String,
                    primary as String,
                    extra as Tone,
                    flag,
                    callback as () -> Unit,
                )
            }
        }
    }
}
