/*
 * One non-final static int that callers read by name.
 */
package app.res.styles;

public abstract class DialogStyles {
    public static int alertStyle = 2131820580;
}
