/*
 * Immutable value that holds a list of people together with an audit summary: an intact flag, an
 * entry count and the audit lines. Equality and the text form cover all four fields.
 */
package net.midevio.sessions.app.ui;


import java.util.List;

public final class People {
    public final List<Person> people;
    public final boolean auditIntact;
    /**
     * Stored as given, not worked out from the size of the audit list.
     */
    public final int auditEntries;
    public final List<AuditLine> audit;

    public People(List<Person> people, boolean auditIntact, int auditEntries, List<AuditLine> audit) {
        this.people = people;
        this.auditIntact = auditIntact;
        this.auditEntries = auditEntries;
        this.audit = audit;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof People)) {
            return false;
        }
        People person = (People) other;
        // List equality is order-sensitive, so the same people or audit lines in a different order
        // make the two values unequal.
        return this.people.equals(person.people) && this.auditIntact == person.auditIntact && this.auditEntries == person.auditEntries && this.audit.equals(person.audit);
    }

    @Override
    public final int hashCode() {
        int m = Scale$$ExternalSyntheticOutline0.m(this.people.hashCode() * 31, 31, this.auditIntact);
        int m1 = Scale$$ExternalSyntheticOutline0.m(this.auditEntries, m, 31);
        return this.audit.hashCode() + m1;
    }

    @Override
    public final String toString() {
        return "People(people=" + this.people + ", auditIntact=" + this.auditIntact + ", auditEntries=" + this.auditEntries + ", audit=" + this.audit + ")";
    }
}
