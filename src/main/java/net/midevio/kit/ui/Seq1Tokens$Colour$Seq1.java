/*
 * Defines a palette of packed colour values as static long constants, computed once when the class
 * initializes. The static block passes each literal through Brush.Color and stores the result in a
 * field. It then builds a map from snake_case token names to Compose Color wrappers of the same
 * values, including three tones that exist only as locals. The class keeps no instance state:
 * INSTANCE is one shared object, and callers read the constants directly as statics.
 */
package net.midevio.kit.ui;

import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Color;

import kotlin.Pair;
import kotlin.collections.MapsKt__MapsKt;

public final class Seq1Tokens$Colour$Seq1 {

    /**
     * This is created before the static block fills the colour fields, because static initializers
     * run in textual order; that does no harm, since construction reads none of them.
     */
    public static final Seq1Tokens$Colour$Seq1 INSTANCE = new Seq1Tokens$Colour$Seq1();
    /**
     * Each colour field is a blank final, so it must be assigned exactly once in the static block
     * below; a new field without an assignment there does not compile.
     */
    public static final long Stone900;
    public static final long Stone800;
    public static final long Stone950;
    public static final long LockBg;
    public static final long Display;
    public static final long Teal;
    public static final long WaveTeal;
    public static final long Amber500;
    public static final long Amber400;
    public static final long Amber300;
    public static final long Violet500;
    public static final long Violet400;
    public static final long Pink400;
    public static final long Orange400;
    public static final long Blue500;
    public static final long Red500;
    public static final long Red400;
    public static final long Red300;
    public static final long Green400;
    public static final long Haiku;
    public static final long Sonnet;
    public static final long Opus;
    public static final long Fable;
    public static final long TermBg;
    public static final long TermText;
    public static final long TermKeyBar;
    public static final long TermComposer;
    public static final long Lilac;
    public static final long TermError;
    public static final long VintageFace;
    public static final long VintageInk;
    public static final long SessionsMuted;
    public static final long WordmarkGlow;
    public static final long HeaderGlow;
    public static final long LockFail;

    static {
        // Every literal goes through Brush.Color and the returned long is stored; all fields are
        // set before the map at the end wraps them.
        Stone900 = Brush.Color(4280031511L);
        Stone800 = Brush.Color(4280886564L);
        // stone700 is a local rather than a field, so it appears only as the map entry keyed
        // stone700 and no code can read it as a constant.
        long stone700 = Brush.Color(4282662972L);
        Stone950 = Brush.Color(4278979081L);
        LockBg = Brush.Color(4279898133L);
        Display = Brush.Color(4293977800L);
        Teal = Brush.Color(4282441936L);
        WaveTeal = Brush.Color(4281193663L);
        Amber500 = Brush.Color(4294286859L);
        Amber400 = Brush.Color(4294688548L);
        Amber300 = Brush.Color(4294759245L);
        Violet500 = Brush.Color(4287323382L);
        Violet400 = Brush.Color(4289170426L);
        Pink400 = Brush.Color(4294210230L);
        Orange400 = Brush.Color(4294677052L);
        Blue500 = Brush.Color(4282090230L);
        // indigo400 is likewise local, reachable only through its map entry.
        long indigo400 = Brush.Color(4286680312L);
        Red500 = Brush.Color(4293870660L);
        Red400 = Brush.Color(4294472049L);
        Red300 = Brush.Color(4294747557L);
        Green400 = Brush.Color(4283096704L);
        // green300 is likewise local, reachable only through its map entry.
        long green300 = Brush.Color(4287033260L);
        Haiku = Brush.Color(4285458359L);
        Sonnet = Brush.Color(4286436348L);
        Opus = Brush.Color(4291081725L);
        Fable = Brush.Color(4294812847L);
        TermBg = Brush.Color(4280163886L);
        TermText = Brush.Color(4293450948L);
        TermKeyBar = Brush.Color(4280032302L);
        TermComposer = Brush.Color(4279900718L);
        Lilac = Brush.Color(4291536631L);
        TermError = Brush.Color(4294151080L);
        VintageFace = Brush.Color(4293452743L);
        VintageInk = Brush.Color(4279900698L);
        SessionsMuted = Brush.Color(4289239173L);
        // This literal is larger than Integer.MAX_VALUE (2147483647), so it needs the L suffix to
        // compile.
        WordmarkGlow = Brush.Color(2582701768L);
        // This literal has no L suffix, so it is an int widened to long; that works only because
        // 1727063752 is below 2147483647, and a larger value without L would not compile.
        HeaderGlow = Brush.Color(1727063752);
        // LockFail is the last field set. The map that follows keys each value by a lower-case
        // snake_case string written out by hand, so renaming a field leaves its key unchanged.
        // Kotlin's mapOf keeps only the last value for a repeated key, so the keys must stay
        // distinct.
        LockFail = Brush.Color(4282550261L);

        // Token-name lookup of the palette.
        MapsKt__MapsKt.mapOf(new Pair[]{
                new Pair("stone900", new Color(Stone900)),
                new Pair("stone800", new Color(Stone800)),
                new Pair("stone700", new Color(stone700)),
                new Pair("stone950", new Color(Stone950)),
                new Pair("lock_bg", new Color(LockBg)),
                new Pair("display", new Color(Display)),
                new Pair("teal", new Color(Teal)),
                new Pair("wave_teal", new Color(WaveTeal)),
                new Pair("amber500", new Color(Amber500)),
                new Pair("amber400", new Color(Amber400)),
                new Pair("amber300", new Color(Amber300)),
                new Pair("violet500", new Color(Violet500)),
                new Pair("violet400", new Color(Violet400)),
                new Pair("pink400", new Color(Pink400)),
                new Pair("orange400", new Color(Orange400)),
                new Pair("blue500", new Color(Blue500)),
                new Pair("indigo400", new Color(indigo400)),
                new Pair("red500", new Color(Red500)),
                new Pair("red400", new Color(Red400)),
                new Pair("red300", new Color(Red300)),
                new Pair("green400", new Color(Green400)),
                new Pair("green300", new Color(green300)),
                new Pair("haiku", new Color(Haiku)),
                new Pair("sonnet", new Color(Sonnet)),
                new Pair("opus", new Color(Opus)),
                new Pair("fable", new Color(Fable)),
                new Pair("term_bg", new Color(TermBg)),
                new Pair("term_text", new Color(TermText)),
                new Pair("term_key_bar", new Color(TermKeyBar)),
                new Pair("term_composer", new Color(TermComposer)),
                new Pair("lilac", new Color(Lilac)),
                new Pair("term_error", new Color(TermError)),
                new Pair("vintage_face", new Color(VintageFace)),
                new Pair("vintage_ink", new Color(VintageInk)),
                new Pair("sessions_muted", new Color(SessionsMuted)),
                new Pair("wordmark_glow", new Color(WordmarkGlow)),
                new Pair("header_glow", new Color(HeaderGlow)),
                new Pair("lock_fail", new Color(LockFail))
        });
    }
}
