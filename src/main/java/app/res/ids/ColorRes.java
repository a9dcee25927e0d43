/*
 * Two non-final static ints, so readers see any reassignment made at runtime.
 */
package app.res.ids;

public abstract class ColorRes {
    public static int colorPrimary = 2131296624;
    public static int colorAccent = 2131296625;
}
