/*
 * Singleton step result for sending, with no state of its own.
 */
package net.midevio.sessions.app.ui;

public final class QuestionStep$Send implements QuestionStep {
    public static final QuestionStep$Send INSTANCE = new QuestionStep$Send();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Any Send object equals any other Send object, and every one of them returns the same
        // fixed hash code.
        return (other instanceof QuestionStep$Send) && true;
    }

    @Override
    public final int hashCode() {
        return -449077411;
    }

    @Override
    public final String toString() {
        return "Send";
    }
}
