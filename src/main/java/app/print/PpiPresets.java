/*
 * Fixed pixel density choices for PDF pages; defaultPpi is one of the entries in values.
 */
package app.print;

/**
 * The densities offered for a PDF page, in pixels per inch, and the one used until another is
 * picked.
 */
public abstract class PpiPresets {
    public static final int[] values = { 72, 96, 150, 200, 300, 600 };
    public static final int defaultPpi = 150;
}
