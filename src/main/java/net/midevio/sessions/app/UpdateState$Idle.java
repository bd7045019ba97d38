/*
 * Singleton value for an idle state, compared by type, so every instance equals INSTANCE and
 * shares its hash and the name Idle.
 */
package net.midevio.sessions.app;

public final class UpdateState$Idle {
    public static final UpdateState$Idle INSTANCE = new UpdateState$Idle();

    @Override
    public boolean equals(final Object other) {

        if (this != other) {
            if (other instanceof UpdateState$Idle == false) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // A constant hash keeps equal instances' hashes equal, as equals requires.
        return -177013107;
    }

    @Override
    public String toString() {
        return "Idle";
    }
}
