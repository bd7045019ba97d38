package net.midevio.sessions.app;

public abstract class Platform {

    /**
     * volatile so an assignment is seen on all threads; null until assigned.
     */
    public static volatile SessionsApp current;

    /** The running app; throws before SessionsApp.onCreate has set it. */
    public static SessionsApp require() {
        SessionsApp app = current;
        if (app == null) {
            throw new IllegalStateException("Platform.install() not called");
        }
        return app;
    }
}
