/*
 * Serializable snapshot of account-manager state; every field has a default, so JSON with missing
 * keys still decodes.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

@Serializable
data class AccountMgrState(
    val accounts: List<AccountSummary> = emptyList(),
    val loginUrl: String? = null,
    val healerGate: HealerGate? = null,
    val currentModel: String? = null,
)
