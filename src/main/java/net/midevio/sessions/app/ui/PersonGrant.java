/*
 * Immutable value for one grant: an id, a role, the areas with their labels, a status string and
 * an expiry held as a long. Person.getOpenGrants tests status against Person.OPEN, and equality
 * uses all six fields.
 */
package net.midevio.sessions.app.ui;


import java.util.List;

/**
 * One grant held by a person. areas and areaLabels are the List constructor arguments.
 */
public final class PersonGrant {
    public final String id;
    public final String role;
    public final List<String> areas;
    public final List<String> areaLabels;
    /**
     * Must match an entry of Person.OPEN exactly, including case, for the grant to count as open.
     */
    public final String status;
    public final long expiresAt;

    public PersonGrant(String id, String role, List<String> areas, List<String> areaLabels, String status, long expiresAt) {
        this.id = id;
        this.role = role;
        this.areas = areas;
        this.areaLabels = areaLabels;
        this.status = status;
        this.expiresAt = expiresAt;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PersonGrant)) {
            return false;
        }
        PersonGrant grant = (PersonGrant) other;
        // expiresAt is compared with ==. The lists are compared in order, so the same areas listed
        // in a different order make the grants unequal.
        return this.id.equals(grant.id) && this.role.equals(grant.role) && this.areas.equals(grant.areas) && this.areaLabels.equals(grant.areaLabels) && this.status.equals(grant.status) && this.expiresAt == grant.expiresAt;
    }

    @Override
    public final int hashCode() {
        int m = Scale$$ExternalSyntheticOutline0.m(this.id.hashCode() * 31, 31, this.role);
        int i = (this.areas.hashCode() + m) * 31;
        int m1 = Scale$$ExternalSyntheticOutline0.m((this.areaLabels.hashCode() + i) * 31, 31, this.status);
        // Long.hashCode XORs the high and low halves, so expiries that differ only in their upper
        // 32 bits still change this term.
        return Long.hashCode(this.expiresAt) + m1;
    }

    @Override
    public final String toString() {
        return NetworkType$EnumUnboxingLocalUtility.m_2("PersonGrant(id=", this.id, ", role=", this.role, ", areas=")
                .append(this.areas).append(", areaLabels=").append(this.areaLabels).append(", status=").append(this.status)
                .append(", expiresAt=").append(this.expiresAt).append(")").toString();
    }
}
