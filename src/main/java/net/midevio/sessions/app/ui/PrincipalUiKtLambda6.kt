/*
 * Serves as text-change handlers and dispose-effect factories chosen by classId. Cases 0 to 6
 * store the new text in state and clear state1; classes 7 and above return a
 * RecoverScreenOnDispose over the same two states, with selector 0 for 7 and 1 otherwise.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

internal class PrincipalUiKtLambda6(
    private val state: MutableState<Any?>,
    private val state1: MutableState<Any?>,
    private val classId: Int,
) : Function1<Any?, Any?> {
    override fun invoke(arg: Any?): Any? {
        when (classId) {
            0 -> {
                // The cast throws for null or any non-String argument; Unit is returned to fit the
                // Any? result the factory cases share.
                state.value = arg as String
                state1.value = null
                return Unit
            }
            1 -> {
                state.value = arg as String
                state1.value = null
                return Unit
            }
            2 -> {
                state.value = arg as String
                state1.value = null
                return Unit
            }
            3 -> {
                state.value = arg as String
                state1.value = null
                return Unit
            }
            4 -> {
                state.value = arg as String
                state1.value = null
                return Unit
            }
            5 -> {
                state.value = arg as String
                state1.value = null
                return Unit
            }
            6 -> {
                state.value = arg as String
                // Case 6 writes state1 only when it is non-null; state1 must hold a String or null
                // for the cast.
                if (state1.value as String? != null) {
                    state1.value = null
                }
                return Unit
            }
            7 -> return RecoverScreenOnDispose(state, state1, 0)
            else -> return RecoverScreenOnDispose(state, state1, 1)
        }
    }
}
