/*
 * Saves or resets one stored split size: kinds 0 and 1 use list_width_dp, and every other kind
 * uses chat_share. Kinds 0 and 2 store the current state value, while kind 1 and any kind above 2
 * set both the state and the stored value to 0.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import net.midevio.sessions.app.SharedPrefsStore

internal class SplitSizePersister(private val prefs: SharedPrefsStore, private val sizeState: MutableState<Float>, private val kind: Int) : Function0<Unit> {
    override fun invoke() {
    when (kind) {
        0 -> {
            val value = sizeState.value
            prefs.putFloat("list_width_dp", value)
        }
        1 -> {
            // State is cleared before saving, so the UI and the stored value both end at 0.
            sizeState.value = 0.0f
            prefs.putFloat("list_width_dp", 0.0f)
        }
        2 -> {
            val value = sizeState.value
            prefs.putFloat("chat_share", value)
        }
        else -> {
            sizeState.value = 0.0f
            prefs.putFloat("chat_share", 0.0f)
        }
    }
    }
}
