/*
 * Sets the copied flag for two seconds and then clears it, suspending the caller throughout.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

public suspend fun moshCopiedFlash(copied: MutableState<Boolean>) {
copied.value = true; delay(2000L); copied.value = false
}
