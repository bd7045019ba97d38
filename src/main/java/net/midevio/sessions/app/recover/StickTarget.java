/*
 * Immutable value of four fields with field-by-field equality, a matching hash and a readable
 * toString.
 */
package net.midevio.sessions.app.recover;

public final class StickTarget {
    public final String id;
    public final String name;
    public final long bytes;
    public final boolean needsAccess;

    public StickTarget(final String id, final String name, final long bytes, final boolean needsAccess) {
        this.id = id;
        this.name = name;
        this.bytes = bytes;
        this.needsAccess = needsAccess;
    }

    @Override
    public boolean equals(final Object other) {

        // Identity returns true at once; otherwise the type and then each field is compared in
        // turn, with id and name via equals, so a null id or name on this object throws.
        if (this != other) {
            if (other instanceof StickTarget == false) {
                return false;
            }
            final StickTarget target = (StickTarget) other;
            if (!id.equals(target.id)) {
                return false;
            }
            if (!name.equals(target.name)) {
                return false;
            }
            if (bytes != target.bytes) {
                return false;
            }
            if (needsAccess != target.needsAccess) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        final int idHash = id.hashCode();
        // Combines fields as ((id*31 + name)*31 + bytes)*31 + needsAccess; e.g. id hash 1, name
        // hash 2, bytes 3, needsAccess false: ((31+2)*31+3)*31 + 1237 = 33043.
        return Boolean.hashCode(needsAccess) + ((idHash * 31 + name.hashCode()) * 31 + Long.hashCode(bytes)) * 31;
    }

    @Override
    public String toString() {
        return "StickTarget(id=" + id + ", name=" + name + ", bytes=" + bytes + ", needsAccess=" + needsAccess + ")";
    }
}
