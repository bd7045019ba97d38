/*
 * Resets the recovery card's state when called. With classId 0 it returns to the Hub page with an
 * empty input and no error; any other classId sets page, input and error all to null.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

internal class RecoverResetAction(
    private val pageState: MutableState<RecoverPage?>,
    private val inputState: MutableState<String?>,
    private val errorState: MutableState<String?>,
    private val classId: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (classId) {
            0 -> {
                pageState.value = RecoverPage.Hub
                inputState.value = ""
                errorState.value = null
            }
            else -> {
                pageState.value = null
                inputState.value = null
                errorState.value = null
            }
        }
    }
}
