/*
 * Models a block of terminal output as one of two value types: prose built from a list of
 * ProseItem, or technical content built from a list of TermLine. Both compare, hash and print
 * purely through their single list, which is kept as passed rather than copied, so two blocks of
 * the same type with equal contents are equal.
 */
package net.midevio.sessions.core;

import java.util.ArrayList;
import java.util.List;

public interface TermBlock {
public final class Prose implements TermBlock {
    public final List<ProseItem> items;

    public Prose(List<ProseItem> list) {
        this.items = list;
    }

    /**
     * Equality needs the same subtype and element-wise equal lists, so a Prose is never equal to a
     * Technical.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Prose)) {
            return false;
        }
        Prose prose = (Prose) obj;
        return this.items.equals(prose.items);
    }

    /**
     * Delegating to the list keeps equal blocks hashing the same.
     */
    public final int hashCode() {
        return this.items.hashCode();
    }

    public final String toString() {
        return "Prose(items=" + this.items + ")";
    }
}

public final class Technical implements TermBlock {
    public final ArrayList<TermLine> lines;

    public Technical(ArrayList<TermLine> arrayList) {
        this.lines = arrayList;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Technical)) {
            return false;
        }
        Technical technical = (Technical) obj;
        return this.lines.equals(technical.lines);
    }

    public final int hashCode() {
        return this.lines.hashCode();
    }

    public final String toString() {
        return "Technical(lines=" + this.lines + ")";
    }
}
}
