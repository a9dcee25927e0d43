/*
 * Gives the grid, line and point colours of the level view short names; each field holds a plain
 * R.color id.
 */
package app.res;

import com.iudesk.android.photo.editos.R;

/**
 * Color resource ids of the color level view.
 * The fields are not final, as in the other id holders.
 */
public abstract class Colors {
    public static int grid = R.color.grid;
    public static int line = R.color.line;
    public static int pointFill = R.color.point_fill;
    public static int pointStroke = R.color.point_stroke;
}
