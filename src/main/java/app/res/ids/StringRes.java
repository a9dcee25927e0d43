/*
 * Twenty-one public static, non-final ints read by name. Because they are not final, javac does
 * not inline them, and callers read the current field value. Declaration order does not follow the
 * ordinal order of the names, so code should refer to each field by name rather than by position.
 */
package app.res.ids;

public abstract class StringRes {
    public static int textEighteenth = 2131820761;
    public static int textEleventh = 2131820748;
    public static int textFifteenth = 2131820758;
    public static int textFifth = 2131820741;
    public static int textFourteenth = 2131820757;
    public static int textFourth = 2131820740;
    public static int textNineteenth = 2131820762;
    public static int textNinth = 2131820746;
    public static int textSecond = 2131820738;
    public static int textSeventeenth = 2131820760;
    public static int textSixteenth = 2131820759;
    public static int textSixth = 2131820742;
    public static int textTenth = 2131820747;
    public static int textThird = 2131820739;
    public static int textThirteenth = 2131820750;
    public static int textTwentieth = 2131820763;
    public static int textTwentyFirst = 2131820773;
    public static int textTwelfth = 2131820749;
    public static int textSeventh = 2131820744;
    public static int textEighth = 2131820745;
    public static int textFirst = 2131820737;
}
