/*
 * Creates the single shared pool at class load, with its array store starting as an empty deque.
 */
package kotlinx.serialization.json.internal;

import kotlin.collections.ArrayDeque;

public final class CharArrayPool extends CharArrayPoolBase {

    public static final CharArrayPool INSTANCE;

    static {
        CharArrayPool pool = new CharArrayPool();
        pool.arrays = new ArrayDeque();
        INSTANCE = pool;
    }

}
