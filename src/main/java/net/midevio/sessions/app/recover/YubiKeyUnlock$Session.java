/*
 * Abstract handle whose only operation, cancel, each subclass must implement.
 */
package net.midevio.sessions.app.recover;

public abstract class YubiKeyUnlock$Session {

    public abstract void cancel();
}
