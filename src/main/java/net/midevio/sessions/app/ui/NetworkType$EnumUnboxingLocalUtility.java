package net.midevio.sessions.app.ui;

/** The string building that the data classes' toString methods in this package share. */
public final class NetworkType$EnumUnboxingLocalUtility {
    private NetworkType$EnumUnboxingLocalUtility() {
    }

    /** A builder holding the five parts in order. */
    public static StringBuilder m_2(String first, String second, String third, String fourth, String fifth) {
        return new StringBuilder(first).append(second).append(third).append(fourth).append(fifth);
    }

    /** Appends the four parts in order. */
    public static void m(StringBuilder builder, String s, String s1, String s2, String s3) {
        builder.append(s);
        builder.append(s1);
        builder.append(s2);
        builder.append(s3);
    }
}
