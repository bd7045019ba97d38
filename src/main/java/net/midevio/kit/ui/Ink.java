/*
 * Represents a horizontal span by its left and right edges, with value equality over both floats
 * and a derived width.
 */
package net.midevio.kit.ui;

public final class Ink {
    public final float left;
    public final float right;

    public Ink(float left, float right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Ink)) {
            return false;
        }
        Ink ink = (Ink) obj;
        // Float.compare treats NaN as equal to NaN and keeps 0.0 apart from -0.0, matching
        // Float.hashCode.
        return Float.compare(this.left, ink.left) == 0 && Float.compare(this.right, ink.right) == 0;
    }

    /**
     * The width is negative when the edges are reversed: left 10 and right 4 give -6.
     */
    public final float getWidth() {
        return this.right - this.left;
    }

    @Override
    public final int hashCode() {
        return Float.hashCode(this.right) + (Float.hashCode(this.left) * 31);
    }

    @Override
    public final String toString() {
        return "Ink(left=" + this.left + ", right=" + this.right + ")";
    }
}
