package net.midevio.sessions.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

/** While this is composed and [enabled], the system back runs [onBack] instead of leaving. */
@Composable
fun PlatformBackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    BackHandler(enabled, onBack)
}
