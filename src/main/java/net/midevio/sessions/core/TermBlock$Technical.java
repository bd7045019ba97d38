package net.midevio.sessions.core;

import java.util.ArrayList;

public final class TermBlock$Technical implements TermBlock {
    public final ArrayList lines;

    /**
     * Stores the list uncopied; mutating it later changes the hash and breaks use as a map key.
     */
    public TermBlock$Technical(ArrayList arrayList) {
        this.lines = arrayList;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Rejects null and Prose blocks, so equal lines alone don't make different kinds equal.
        if (!(obj instanceof TermBlock$Technical)) {
            return false;
        }
        TermBlock$Technical technical = (TermBlock$Technical) obj;
        return this.lines.equals(technical.lines);
    }

    public final int hashCode() {
        return this.lines.hashCode();
    }

    public final String toString() {
        return "Technical(lines=" + this.lines + ")";
    }
}
