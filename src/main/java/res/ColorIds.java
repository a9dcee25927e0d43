/*
 * Maps names to colour resource ids, with four entries that are theme attribute ids instead. Those
 * four must be resolved through the theme, because loading them as colour resources would look up
 * an id of the wrong kind. Since the fields are not final, none of them can serve as a switch case
 * label.
 */
package res;

import com.iudesk.android.photo.editos.R;

/**
 * Color resource ids. checker_tint, dialogTheme, loadingDialogTheme and title_bar_theme are
 * theme attributes.
 * The fields are not final, as in the other id holders.
 */
public abstract class ColorIds {
    /**
     * This is the same resource as ColorRes.button_tint, held under another name.
     */
    public static int BUTTON_TINT = R.color.button_tint;
    public static int HISTOGRAM_BACKGROUND_TINT = R.color.histogram_background_tint;
    public static int LABEL_TINT = R.color.label_tint;
    public static int backgroundTint = R.color.background_tint;
    public static int border = R.color.border;
    public static int checker_tint = R.attr.checkerTint;
    public static int colorSurface = R.color.color_surface;
    public static int dialogTheme = R.attr.dialogTheme;
    public static int highlight = R.color.highlight;
    public static int loadingDialogTheme = R.attr.loadingDialogTheme;
    public static int sizeBackgroundTint = R.color.size_background_tint;
    public static int title_bar_theme = R.attr.titleBarTheme;
    public static int tool_icon = R.color.tool_icon;
    public static int touchBackground = R.color.touch_background;
    public static int trackBorder = R.color.track_border;
}
