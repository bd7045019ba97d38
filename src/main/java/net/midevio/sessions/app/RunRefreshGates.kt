/*
 * Refreshes the shared GatesStore with a block built from this view model's api.
 */
package net.midevio.sessions.app

import net.midevio.sessions.app.ui.GatesStore

internal suspend fun SessionsViewModel.runRefreshGates() {
    GatesStore.refresh(gatesRefreshBlock(api))
}
