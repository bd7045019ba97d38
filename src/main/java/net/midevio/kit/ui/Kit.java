package net.midevio.kit.ui;

import net.midevio.sessions.app.SessionsApp;

public abstract class Kit {

    /**
     * Volatile, so a thread that reads this sees the latest assignment without locking.
     */
    public static volatile SessionsApp current;

    /** The installed app; throws when none is installed yet. */
    public static SessionsApp require() {
        SessionsApp app = current;
        if (app == null) {
            throw new IllegalStateException("Kit.install() not called");
        }
        return app;
    }

    /** The same as {@link #require()}. */
    public static SessionsApp resolve() {
        return require();
    }

    /** Plays [h] on the installed app. */
    public static void haptic(Haptic h) {
        require().haptic(h);
    }
}
