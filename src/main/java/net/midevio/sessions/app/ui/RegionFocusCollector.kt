/*
 * Requests focus when its own region is emitted and the enabled check passes; a failed focus
 * request is ignored.
 */
package net.midevio.sessions.app.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.flow.FlowCollector

class RegionFocusCollector(private val region: Region, private val isEnabled: () -> Boolean, private val requester: FocusRequester) : FlowCollector<Region> {
    override suspend fun emit(value: Region) {
        if (value == region && isEnabled()) runCatching { requester.requestFocus() }
    }
}
