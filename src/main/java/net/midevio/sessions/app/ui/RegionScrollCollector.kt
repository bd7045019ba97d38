/*
 * Scrolls the terminal list with a spring animation when enabled; other regions are ignored.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.flow.FlowCollector

class RegionScrollCollector(private val isEnabled: () -> Boolean, private val listState: LazyListState, private val density: Density) : FlowCollector<Pair<Region, Int>> {
    override suspend fun emit(value: Pair<Region, Int>) {
        val (region, lines) = value
        // Each line is 160 dp converted to pixels by density; for example, 2 lines at density 2.0
        // scroll 640 pixels, and a negative count scrolls backward.
        if (region == Region.TERMINAL && isEnabled()) listState.animateScrollBy(value = density.density * (lines * 160f), animationSpec = spring())
    }
}
