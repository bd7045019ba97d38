package net.midevio.sessions.app

import net.midevio.kit.core.ApiException
import net.midevio.kit.ui.ClientReporter
import net.midevio.sessions.core.inject

internal suspend fun SessionsViewModel.closeReset(session: String) {
    // Tell the session its close-down was cancelled so it carries on as
    // before. A session that is gone answers 404 and its card is dropped;
    // any other failure is surfaced.
    try {
        api.inject(
            session,
            "Don't close down - carry on. The close-down was cancelled from SEQ1 " +
                "Sessions (reset); keep working as before.",
        )
    } catch (e: ApiException) {
        // Only 404 counts as gone; every other status keeps the card and surfaces the message.
        when (e.status) {
            // Gone — drop its ghost card.
            404 -> kill(session, 4)
            else -> {
                _error.value = e.message
                ClientReporter.error("close-down reset", e)
            }
        }
    } catch (e: Exception) {
        // Non-API failures carry no status, so they are always surfaced and never drop the card.
        _error.value = e.message
        ClientReporter.error("close-down reset", e)
    }
}
