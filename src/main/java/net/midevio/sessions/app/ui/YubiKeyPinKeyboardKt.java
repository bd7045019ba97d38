package net.midevio.sessions.app.ui;

import androidx.compose.foundation.text.KeyboardOptions;

public abstract class YubiKeyPinKeyboardKt {
    /**
     * One shared instance; every call to the getter returns this same object.
     */
    public static final KeyboardOptions YubiKeyPinKeyboard = new KeyboardOptions(7, 7, 113);

    public static final KeyboardOptions getYubiKeyPinKeyboard() {
        return YubiKeyPinKeyboard;
    }
}
