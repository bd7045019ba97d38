/*
 * Singleton value for a checking state, compared by type, so every instance equals INSTANCE and
 * shares its hash and the name Checking.
 */
package net.midevio.sessions.app;

public final class UpdateState$Checking {
    public static final UpdateState$Checking INSTANCE = new UpdateState$Checking();

    @Override
    public boolean equals(final Object other) {

        if (this != other) {
            if (other instanceof UpdateState$Checking == false) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // The hash is a constant, so all equal instances hash alike as equals requires.
        return 1207758867;
    }

    @Override
    public String toString() {
        return "Checking";
    }
}
