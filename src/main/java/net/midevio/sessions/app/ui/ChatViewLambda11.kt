package net.midevio.sessions.app.ui

import net.midevio.sessions.app.SessionsViewModel

// One class serves several ChatView callbacks; classId picks which one this instance runs.
class ChatViewLambda11(val model: SessionsViewModel, val classId: Int) : () -> Any {
    override fun invoke(): Any {
        when (classId) {
            0 -> model.cycleChat()
            // Stamping lastFrameAt before setting the connected flag means anything reacting to
            // that flag already sees the current time.
            1 -> {
                model.lastFrameAt = System.currentTimeMillis()
                model._connected.value = true
            }
            2 -> model._error.value = null
            3 -> {
                // The stuck flag is cleared before the retry starts, so a retry that reports stuck
                // again is not overwritten afterwards.
                model._stuck.value = false
                model.retryNow()
            }
            4 -> model._fullscreen.value = true
            5 -> model._fullscreen.value = true
            6 -> model.closeOverlay()
            7 -> model.closeOverlay()
            8 -> model.closeOverlay()
            9 -> model.chatBack()
            10 -> model.closeOverlay()
            // True while a session is selected and the chat region has focus.
            else -> return model.selected.value != null && currentRegion(model) == Region.CHAT
        }
        // Every branch except the else yields Unit; only the else yields a Boolean.
        return Unit
    }
}
