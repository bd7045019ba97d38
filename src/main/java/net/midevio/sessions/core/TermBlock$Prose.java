package net.midevio.sessions.core;

import java.util.List;

public final class TermBlock$Prose implements TermBlock {
    public final Object items;

    /**
     * Stores the list uncopied; changing it later alters this block's equals and hashCode.
     */
    public TermBlock$Prose(List list) {
        this.items = list;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Rejects null and Technical blocks, so different kinds never compare equal.
        if (!(obj instanceof TermBlock$Prose)) {
            return false;
        }
        TermBlock$Prose prose = (TermBlock$Prose) obj;
        return this.items.equals(prose.items);
    }

    public final int hashCode() {
        return this.items.hashCode();
    }

    public final String toString() {
        return "Prose(items=" + this.items + ")";
    }
}
