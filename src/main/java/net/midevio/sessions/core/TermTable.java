package net.midevio.sessions.core;

import java.util.ArrayList;

public final class TermTable {
    public final ArrayList header;
    public final ArrayList rows;
    public final ArrayList headerSpans;
    public final ArrayList rowSpans;

    /**
     * Order is header, rows, headerSpans, rowSpans; all four lists are stored uncopied.
     */
    public TermTable(ArrayList arrayList, ArrayList arrayList2, ArrayList arrayList3, ArrayList arrayList4) {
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
        // Spans count toward equality, so tables with the same cells but different spans are
        // unequal.
        return this.header.equals(termTable.header) && this.rows.equals(termTable.rows) && this.headerSpans.equals(termTable.headerSpans) && this.rowSpans.equals(termTable.rowSpans);
    }

    public final int hashCode() {
        // Folds the four hashes with multiplier 31, wrapping on int overflow: if each is 1,
        // ((1*31+1)*31+1)*31+1 = 30784.
        return this.rowSpans.hashCode() + ((this.headerSpans.hashCode() + ((this.rows.hashCode() + (this.header.hashCode() * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "TermTable(header=" + this.header + ", rows=" + this.rows + ", headerSpans=" + this.headerSpans + ", rowSpans=" + this.rowSpans + ")";
    }
}
