/*
 * Immutable record of one person: keys, label, role, a removal flag, grants and agreement text.
 * getName supplies a fallback name. getOpenGrants filters the grants against the shared OPEN
 * status set. Equality and the text form span all seven fields.
 */
package net.midevio.sessions.app.ui;


import java.util.ArrayList;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

public final class Person {
    /**
     * Grant statuses counted as open.
     */
    public static final Set<String> OPEN = SetsKt.setOf("live", "dormant", "not_yet_valid", "awaiting_agreement");
    public final String pubkey;
    public final String npub;
    public final String label;
    public final String role;
    public final boolean removed;
    /**
     * The constructor keeps this exact ArrayList, so later changes made through the caller's
     * reference show up in getOpenGrants.
     */
    public final ArrayList<PersonGrant> grants;
    public final String agreementSigned;

    public Person(String pubkey, String npub, String label, String role, boolean removed, ArrayList<PersonGrant> grants, String agreementSigned) {
        this.pubkey = pubkey;
        this.npub = npub;
        this.label = label;
        this.role = role;
        this.removed = removed;
        this.grants = grants;
        this.agreementSigned = agreementSigned;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Person)) {
            return false;
        }
        Person person = (Person) other;
        // Compares every field, including the grants list, so two persons that differ only in one
        // grant's expiresAt are unequal.
        return this.pubkey.equals(person.pubkey) && this.npub.equals(person.npub) && this.label.equals(person.label) && this.role.equals(person.role) && this.removed == person.removed && this.grants.equals(person.grants) && this.agreementSigned.equals(person.agreementSigned);
    }

    /**
     * isBlank treats an empty or all-whitespace label as missing, so a label of three spaces
     * yields Unnamed.
     */
    public final String getName() {
        return StringsKt.isBlank(this.label) ? "Unnamed" : this.label;
    }

    /**
     * Builds a new list on each call and keeps grant order. Matching is exact and case-sensitive,
     * so statuses live, Live and dormant give a two-element list.
     */
    public final ArrayList<PersonGrant> getOpenGrants() {
        ArrayList open = new ArrayList<>();
        for (Object grant : this.grants) {
            if (Person.OPEN.contains(((PersonGrant) grant).status)) {
                open.add(grant);
            }
        }
        return open;
    }

    @Override
    public final int hashCode() {
        int m = Scale$$ExternalSyntheticOutline0.m(Scale$$ExternalSyntheticOutline0.m(Scale$$ExternalSyntheticOutline0.m(Scale$$ExternalSyntheticOutline0.m(this.pubkey.hashCode() * 31, 31, this.npub), 31, this.label), 31, this.role), 31, this.removed);
        int i = (this.grants.hashCode() + m) * 31;
        return this.agreementSigned.hashCode() + i;
    }

    @Override
    public final String toString() {
        StringBuilder sb = NetworkType$EnumUnboxingLocalUtility.m_2("Person(pubkey=", this.pubkey, ", npub=", this.npub, ", label=");
        NetworkType$EnumUnboxingLocalUtility.m(sb, this.label, ", role=", this.role, ", removed=");
        return Scale$$ExternalSyntheticOutline0.m(sb.append(this.removed).append(", grants=").append(this.grants).append(", agreementSigned="), this.agreementSigned, ")");
    }
}
