/*
 * Holds one public static, non-final int that callers read by name and may reassign.
 */
package app.res.attrs;

public abstract class ThemeStyles {
    public static int dialogStyle = 2131887289;
}
