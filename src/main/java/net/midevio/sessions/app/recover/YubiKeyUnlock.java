package net.midevio.sessions.app.recover;

import kotlin.text.Regex;

public abstract class YubiKeyUnlock {

    /**
     * Group 1 captures the digits after "tries:" and optional whitespace, so "tries: 3" yields
     * "3".
     */
    private static final Regex TRIES_RE = new Regex("tries:\\s*(\\d+)");

    /** One unlock in progress, which its owner can stop. */
    public abstract static class Session {

        /**
         * Every session subclass must provide cancel().
         */
        public abstract void cancel();
    }
}
