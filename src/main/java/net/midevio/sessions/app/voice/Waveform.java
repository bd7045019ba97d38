/*
 * Holds one static map from string keys to float arrays, shared by all code using the class.
 */
package net.midevio.sessions.app.voice;

import java.util.HashMap;

public abstract class Waveform {
    public static final HashMap<String, float[]> cache = new HashMap<>();
}
