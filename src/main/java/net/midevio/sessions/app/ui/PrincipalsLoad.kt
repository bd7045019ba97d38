package net.midevio.sessions.app.ui

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.principals

// Load the principals list for the People pane.
internal suspend fun loadPrincipals(api: SessionsApi): People {
    val resp = api.principals()
    // Drop test principals so the list shows only real people.
    val all = objs(resp, "principals").filter { !bool(it, "test") }
    // Operators sort first because false orders before true, then everyone else by name ignoring
    // case.
    val people = all.map { p ->
        val a = p["agreement"] as? JsonObject
        // Without a current agreement the person's agreement text is left empty.
        val cur = a?.get("current") as? JsonObject
        Person(
            s(p, "pubkey"), s(p, "npub"),
            s(p, "label"), s(p, "role"),
            bool(p, "revoked"),
            ArrayList(objs(p, "grants").map { g ->
                val codes = list(g, "compartments")
                PersonGrant(s(g, "grant_id"), s(g, "role"), codes,
                    // Labels that don't line up with the codes are rebuilt from the codes themselves.
                    list(g, "compartment_labels").takeIf { it.size == codes.size }
                        ?: codes.map { compartmentLabel(it) },
                    s(g, "status"),
                    (g["expires_at"] as? JsonPrimitive)?.longOrNull ?: 0L)
            }),
            if (cur == null) "" else
                "${s(cur, "typed_name")}, ${s(cur, "signed_date")}, version ${s(cur, "version")}")
    }.sortedWith(compareBy<Person> { it.role != "operator" }.thenBy { it.name.lowercase() })
    // id (pubkey / grant_id) -> display name, so audit lines can name the person instead of showing a hex id.
    val namesById: Map<String, String> = people.associate { it.pubkey to it.name } +
        people.flatMap { pp -> pp.grants.map { it.id to pp.name } }
    // Subjects not matching any pubkey or grant id show as "someone", and a missing or non-numeric
    // time becomes 0.
    val audit = objs(resp, "audit").map { a ->
        AuditLine(s(a, "action"), namesById[s(a, "subject")] ?: "someone", (a["at"] as? JsonPrimitive)?.longOrNull ?: 0L)
    }
    // An audit entry count that does not parse as an integer becomes 0.
    return People(people, bool(resp, "audit_chain_intact"), s(resp, "audit_entries").toIntOrNull() ?: 0, audit)
}
