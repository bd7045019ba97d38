/*
 * Step result that moves to another step, identified only by the int to.
 */
package net.midevio.sessions.app.ui;

public final class QuestionStep$Next implements QuestionStep {
    public final int to;

    public QuestionStep$Next(int to) {
        this.to = to;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return (other instanceof QuestionStep$Next) && this.to == ((QuestionStep$Next) other).to;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the value itself, so Next(3) hashes to 3, which agrees with
        // equality by to alone.
        return Integer.hashCode(this.to);
    }

    @Override
    public final String toString() {
        return "Next(to=" + this.to + ")";
    }
}
