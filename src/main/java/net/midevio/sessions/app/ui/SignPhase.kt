/*
 * Models a signing flow as a closed set of phases; every phase except Loading carries its request
 * or a message.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.core.SignRequest

sealed interface SignPhase {
    data object Loading : SignPhase
    /**
     * Only this phase allows the request to be null.
     */
    data class Failed(val r: SignRequest?, val message: String) : SignPhase
    data class Ready(val r: SignRequest) : SignPhase
    data class Working(val r: SignRequest, val line: String) : SignPhase
    data class Closed(val r: SignRequest, val line: String, val signed: Boolean) : SignPhase
}
