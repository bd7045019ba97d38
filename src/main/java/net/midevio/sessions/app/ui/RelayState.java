/*
 * Relay states, each holding a word. SignedOut's word is SIGN IN.
 */
package net.midevio.sessions.app.ui;

public enum RelayState {
    SigningIn("SIGNING IN"),
    SignedOut("SIGN IN"),
    Offline("OFFLINE"),
    Live("LIVE");


    public final String word;

    RelayState(String word) {
        this.word = word;
    }
}
