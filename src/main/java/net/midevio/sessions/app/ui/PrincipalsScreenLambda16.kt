/*
 * Builds the grant requests that resume or suspend one person and hands them to PersonSheet$sign
 * with a confirmation text. Variant 0 resumes and any other value suspends. Both paths pass the
 * same states, callback, host and API through unchanged.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.midevio.kit.core.Ed25519Lambda1
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.SessionsApi

class PrincipalsScreenLambda16(
    val variant: Int,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val onUpdate: Function1<*, *>,
    val scope: CoroutineScope,
    val host: AppHost,
    val person: Person,
    val api: SessionsApi,
) : Function0<Any?> {

    override fun invoke(): Any? {
        when (variant) {
            0 -> {
                // Resume: activate every dormant open grant.
                val requests = person.openGrants
                    .filter { it.status == "dormant" }
                    .map { grant ->
                        buildJsonObject {
                            put("action", "activate")
                            put("grant_id", grant.id)
                        }
                    }
                `PersonSheet$sign`(scope, firstState, secondState, thirdState, onUpdate, host, api, requests,
                    "Resumed: they can see their areas again.", Ed25519Lambda1(9))
            }
            else -> {
                // Suspend: replace all open grants with one dormant grant over the same areas.
                val openGrants = person.openGrants
                // With no open grants the request list is empty, but the sign call still runs.
                val requests: List<JsonObject> = if (openGrants.isEmpty()) {
                    emptyList()
                } else {
                    // Areas are merged without duplicates: grants g1 over [a, b] and g2 over [b,
                    // c] give compartments [a, b, c] and replaces [g1, g2].
                    val areas = openGrants.flatMap { it.areas }.distinct()
                    listOf(buildJsonObject {
                        put("action", "grant")
                        put("npub", person.pubkey)
                        put("role", person.role)
                        put("dormant", true)
                        // The replacement grant is dormant, lasts 90 days, and keeps the person's
                        // own key and role.
                        put("days", 90)
                        put("compartments", JsonArray(areas.map { JsonPrimitive(it) }))
                        put("replaces", JsonArray(openGrants.map { JsonPrimitive(it.id) }))
                    })
                }
                `PersonSheet$sign`(scope, firstState, secondState, thirdState, onUpdate, host, api, requests,
                    "Suspended: nothing works for them until you resume.", Ed25519Lambda1(9))
            }
        }
        return Unit
    }
}
