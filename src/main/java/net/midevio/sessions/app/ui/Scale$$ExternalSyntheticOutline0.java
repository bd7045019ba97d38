package net.midevio.sessions.app.ui;

/**
 * The hash and string steps that the data classes of this package (Person, People, PersonGrant,
 * RescueAction, ...) share: one step of a data class's hashCode, and the tail of its toString.
 */
public final class Scale$$ExternalSyntheticOutline0 {
    private Scale$$ExternalSyntheticOutline0() {
    }

    /** (acc + the field's hash) * mult, for a boolean field. */
    public static int m(int acc, int mult, boolean field) {
        return (acc + Boolean.hashCode(field)) * mult;
    }

    /** (acc + field) * mult, for an int field. */
    public static int m(int field, int acc, int mult) {
        return (acc + field) * mult;
    }

    /** (acc + the field's hash) * mult, for a String field. */
    public static int m(int acc, int mult, String field) {
        return (acc + field.hashCode()) * mult;
    }

    /** Appends the last field and the closing text, and returns the whole string. */
    public static String m(StringBuilder sb, String field, String end) {
        return sb.append(field).append(end).toString();
    }
}
