/*
 * Immutable description of one rescue action: id, title, detail, a command string and three flags.
 * The constructor derives the flags from a bit mask. Equality and the text form cover all seven
 * fields.
 */
package net.midevio.sessions.app.ui;

public final class RescueAction {
    public final String id;
    public final String title;
    public final String detail;
    public final String command;
    public final boolean confirm;
    public final boolean terminal;
    public final boolean reinstall;

    /** A set bit in mask (0x10, 0x20, 0x80) turns the matching flag off. */
    public RescueAction(int mask, String id, String title, String detail, String command) {
        this.id = id;
        this.title = title;
        this.detail = detail;
        this.command = command;
        // Mask 0x30 (48) gives confirm false, terminal false and reinstall true. Mask 0 leaves all
        // three true, and bits other than 16, 32 and 128 change nothing.
        this.confirm = (mask & 16) == 0;
        this.terminal = (mask & 32) == 0;
        this.reinstall = (mask & 128) == 0;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RescueAction)) {
            return false;
        }
        RescueAction action = (RescueAction) other;
        // Only the derived flags enter equality, not the mask. Actions built from masks 0 and 64
        // with matching strings are therefore equal, because 64 sets no flag.
        return this.id.equals(action.id) && this.title.equals(action.title) && this.detail.equals(action.detail) && this.command.equals(action.command) && this.confirm == action.confirm && this.terminal == action.terminal && this.reinstall == action.reinstall;
    }

    @Override
    public final int hashCode() {
        int hashCode = Scale$$ExternalSyntheticOutline0.m(Scale$$ExternalSyntheticOutline0.m(Scale$$ExternalSyntheticOutline0.m(Scale$$ExternalSyntheticOutline0.m(Scale$$ExternalSyntheticOutline0.m(this.id.hashCode() * 31, 31, this.title), 31, this.detail), 31, this.command), 31, this.confirm), 961, this.terminal);
        return Boolean.hashCode(this.reinstall) + hashCode;
    }

    @Override
    public final String toString() {
        StringBuilder sb = NetworkType$EnumUnboxingLocalUtility.m_2("RescueAction(id=", this.id, ", title=", this.title, ", detail=");
        NetworkType$EnumUnboxingLocalUtility.m(sb, this.detail, ", command=", this.command, ", confirm=");
        // The text form always writes unavailableBecause=null as fixed text, and no field backs
        // it.
        return sb.append(this.confirm).append(", terminal=").append(this.terminal)
                .append(", unavailableBecause=null, reinstall=").append(this.reinstall).append(")").toString();
    }
}
