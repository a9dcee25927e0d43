/*
 * Gives theme attribute ids the names the views use. Some of these names point at the same
 * attribute, and three of the fields refer to platform attributes rather than the app's own.
 */
package app.resources;

import com.iudesk.android.photo.editos.R;

/**
 * Theme attribute ids.
 * The fields are not final, as in the other id holders.
 */
public abstract class ThemeAttrs {
    public static int baseColor = R.attr.colorSurface;
    public static int colorAccent = R.attr.colorAccent;
    public static int colorHighlight = R.attr.colorHighlight;
    /**
     * colorItemDragged and colorPressed resolve the same attribute, just as highlightColor and
     * colorHighlight do, so they cannot be themed apart.
     */
    public static int colorItemDragged = R.attr.colorControlHighlight;
    public static int colorPressed = R.attr.colorControlHighlight;
    public static int dividerColor = R.attr.dividerColor;
    public static int guideEdge = R.attr.guideEdge;
    public static int guideOutline = R.attr.guideOutline;
    public static int highlightColor = R.attr.colorHighlight;
    public static int highlightFillColor = R.attr.colorAccent;
    public static int highlightTextColor = R.attr.highlightTextColor;
    public static int itemBackgroundColor = R.attr.itemBackgroundColor;
    /**
     * These come from android.R.attr, so the platform theme supplies them.
     */
    public static int linkTextColor = android.R.attr.textColorLink;
    public static int loadingBackground = R.attr.loadingBackground;
    public static int secondaryText = android.R.attr.textColorSecondary;
    public static int shadowColor = R.attr.elevationOverlayColor;
    public static int shadowEnabled = R.attr.elevationOverlayEnabled;
    public static int shadowTintColor = R.attr.shadowTintColor;
    public static int titleTextColor = android.R.attr.textColorPrimary;
}
