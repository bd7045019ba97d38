/*
 * Wraps SharedPreferences with one-call writers for float and string values under a key.
 */
package net.midevio.sessions.app;

import android.content.SharedPreferences;

public final class SharedPrefsStore {

    public final SharedPreferences p;

    public SharedPrefsStore(SharedPreferences p) {
        this.p = p;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so a
     * failed disk write is not reported to the caller.
     */
    public final void putFloat(String key, float value) {
        p.edit().putFloat(key, value).apply();
    }

    public final void putString(String key, String value) {
        p.edit().putString(key, value).apply();
    }
}
