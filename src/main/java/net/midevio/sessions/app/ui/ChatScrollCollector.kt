/*
 * Turns shared pane-scroll events into animated scrolling of one chat list, converting event units
 * to pixels using the screen density.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalDensity
import net.midevio.sessions.app.SessionsViewModel

@Composable
internal fun ChatScrollCollector(vm: SessionsViewModel, session: String, listState: LazyListState) {
    val dens = LocalDensity.current
    // Chat scroll events move this list only while this session is the selected one.
    LaunchedEffect(listState, dens) {
        PaneScroll.events.collect { (region, units) ->
            if (region == Region.CHAT && vm.selected.value == session) {
                // Each unit is 160 dp, so 2 units at density 3.0 scroll 960 px.
                listState.animateScrollBy((units * 160f) * dens.density, spring())
            }
        }
    }
}
