package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Room kept clear at a pane's end edge for the floating launch button; none unless a pane
 * provides it.
 */
val LocalFabInset: ProvidableCompositionLocal<Dp> = compositionLocalOf { 0.dp }

/**
 * Scales the whole UI by the stored zoom and provides LocalFabInset.
 *
 * Recomposes whenever UiZoom.zoom emits, and collects it only while the lifecycle allows.
 * content is drawn inside a box that fills the whole available size.
 */
@Composable
fun AdaptiveScale(content: @Composable () -> Unit) {
    val zoom by UiZoom.zoom.collectAsStateWithLifecycle()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The zoom multiplies the density: at 1.2 every dp and sp is drawn 20 % larger.
        val density = LocalDensity.current
        CompositionLocalProvider(
            LocalDensity provides Density(density.density * zoom, density.fontScale),
            LocalFabInset provides LocalFabInset.current,
        ) { content() }
    }
}
