/*
 * One non-final static int that callers read by name.
 */
package app.res.ids;

public abstract class LayoutRes {
    public static int layoutMain = 2131492972;
}
