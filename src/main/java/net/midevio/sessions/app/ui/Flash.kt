/*
 * Clears a hint after 2.5 seconds unless another message replaced it.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun flash(msg: String, hint: MutableState<String?>) {
    delay(2_500)
    if (hint.value == msg) hint.value = null
}
