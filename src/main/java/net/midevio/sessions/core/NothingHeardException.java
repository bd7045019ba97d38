/*
 * A checked exception that carries only a message, passed straight to Exception.
 */
package net.midevio.sessions.core;

public final class NothingHeardException extends Exception {
    public NothingHeardException(String str) {
        super(str);
    }
}
