/*
 * Holds a table as plain header and row strings alongside parallel span lists for the header and
 * for each row's cells. Equality, hashing and the text form cover all four lists, and each list is
 * stored as passed, not copied.
 */
package net.midevio.sessions.core;

import java.util.ArrayList;
import java.util.List;

public final class TermTable {
    public final ArrayList<String> header;
    public final ArrayList<ArrayList<String>> rows;
    public final ArrayList<List<Span>> headerSpans;
    public final ArrayList<List<List<Span>>> rowSpans;

    public TermTable(ArrayList<String> arrayList, ArrayList<ArrayList<String>> arrayList2, ArrayList<List<Span>> arrayList3, ArrayList<List<List<Span>>> arrayList4) {
        this.header = arrayList;
        this.rows = arrayList2;
        this.headerSpans = arrayList3;
        this.rowSpans = arrayList4;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TermTable)) {
            return false;
        }
        TermTable termTable = (TermTable) obj;
        // Short-circuits in field order, so rows and spans are compared only once the headers
        // match.
        return this.header.equals(termTable.header) && this.rows.equals(termTable.rows) && this.headerSpans.equals(termTable.headerSpans) && this.rowSpans.equals(termTable.rowSpans);
    }

    public final int hashCode() {
        // Combines the four hashes in field order as ((header*31 + rows)*31 + headerSpans)*31 +
        // rowSpans, with int overflow wrapping silently.
        return this.rowSpans.hashCode() + ((this.headerSpans.hashCode() + ((this.rows.hashCode() + (this.header.hashCode() * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "TermTable(header=" + this.header + ", rows=" + this.rows + ", headerSpans=" + this.headerSpans + ", rowSpans=" + this.rowSpans + ")";
    }
}
