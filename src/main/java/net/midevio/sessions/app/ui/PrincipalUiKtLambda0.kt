/*
 * Lets one Function0 class stand for many no-argument callbacks: the integer given at construction
 * fixes the case, and invoke makes that case's fixed write to the one MutableState it holds.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

// Click handlers that each update a single state; classId selects the handler.
internal class PrincipalUiKtLambda0(private val classId: Int, private val state: MutableState<Any?>) : Function0<Unit> {
    override fun invoke() {
        when (classId) {
            0 -> {
                // Case 0 also clears the shared PrincipalSession.state, so one click resets two
                // states.
                PrincipalSession.state.value = null
                state.value = false
            }
            1 -> state.value = FirstRunStep.Check
            2 -> state.value = false
            3 -> state.value = true
            4 -> state.value = "Copied. Paste it into a message to Morgan, then sign in again once he has added you."
            5 -> state.value = null
            // The state must already hold a Boolean, or the cast throws; cases 22 and 26 toggle
            // the same way.
            6 -> state.value = !(state.value as Boolean)
            7 -> state.value = false
            8 -> state.value = true
            // Here the state holds a function, which is run rather than replaced.
            9 -> (state.value as Function0<*>).invoke()
            10 -> state.value = true
            11 -> state.value = true
            12 -> state.value = true
            13 -> state.value = RecoverPage.Hub
            14 -> state.value = RecoverPage.Handover
            15 -> state.value = RecoverPage.Manual
            16 -> state.value = null
            17 -> state.value = null
            18 -> state.value = 0
            19 -> state.value = false
            20 -> state.value = true
            21 -> state.value = false
            22 -> state.value = !(state.value as Boolean)
            23 -> state.value = true
            24 -> state.value = true
            25 -> state.value = false
            26 -> state.value = !(state.value as Boolean)
            27 -> state.value = true
            28 -> state.value = true
            else -> state.value = true
        }
    }
}
