/*
 * Three non-final static ints that callers read by name.
 */
package app.res.ids;

public abstract class IconRes {
    public static int iconStart = 2131230839;
    public static int iconMiddle = 2131230840;
    public static int iconEnd = 2131230841;
}
