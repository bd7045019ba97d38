package net.midevio.kit.ui

/**
 * Sealed, so a `when` over the states can be exhaustive without an `else` branch.
 */
sealed interface AuthState {
    data object SignedOut : AuthState
    data class SignedIn(val pubkey: String) : AuthState
}
