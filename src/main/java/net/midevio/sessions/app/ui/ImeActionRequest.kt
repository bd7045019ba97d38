package net.midevio.sessions.app.ui

import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.compose.ui.platform.PlatformTextInputMethodRequest

/**
 * Wraps a text-input request so every connection it creates is single-line and shows one fixed
 * editor action.
 */
internal class ImeActionRequest(
    private val delegate: PlatformTextInputMethodRequest,
    private val imeAction: Int,
) : PlatformTextInputMethodRequest {
    /**
     * Creates the delegate's connection, then turns off the multi-line input flags and sets
     * the editor action that matches [imeAction].
     */
    override fun createInputConnection(outAttrs: EditorInfo): InputConnection {
        // The delegate fills outAttrs first, and the lines below overwrite what it set.
        val connection = delegate.createInputConnection(outAttrs)
        return connection.also { _ ->
            // drop TYPE_TEXT_FLAG_MULTI_LINE and TYPE_TEXT_FLAG_IME_MULTI_LINE
            val flags = outAttrs.inputType and 0x60000.inv()
            // clear the action bits and IME_FLAG_NO_ENTER_ACTION
            val options = outAttrs.imeOptions and 0xbfffff00.toInt()
            // imeAction holds Compose's ImeAction value (Go = 2, Search = 3, Next = 6, Done = 7)
            val actionValue = when (imeAction) {
                2 -> EditorInfo.IME_ACTION_GO
                3 -> EditorInfo.IME_ACTION_SEARCH
                6 -> EditorInfo.IME_ACTION_NEXT
                7 -> EditorInfo.IME_ACTION_DONE
                else -> EditorInfo.IME_ACTION_SEND
            }
            // Example: imeAction 7 puts IME_ACTION_DONE in the low bits. An unlisted value such as
            // 1 falls back to IME_ACTION_SEND.
            val actionFlags = options or actionValue
            outAttrs.inputType = flags
            outAttrs.imeOptions = actionFlags
        }
    }
}
