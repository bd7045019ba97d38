package net.midevio.sessions.app.ui

import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.PlatformTextInputSession

/**
 * Starts the input method through [ImeActionRequest] so that [imeAction] replaces the
 * editor's requested action.
 */
internal class ForceImeActionHandler(
    private val imeAction: Int,
) {
    /**
     * Each call wraps the incoming request anew, so the same action applies to every input session
     * started here.
     */
    suspend fun interceptStartInputMethod(
        request: PlatformTextInputMethodRequest,
        delegate: PlatformTextInputSession,
    ) {
        val wrapper = ImeActionRequest(request, imeAction)
        delegate.startInputMethod(wrapper)
    }
}
