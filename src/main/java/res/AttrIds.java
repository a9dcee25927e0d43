/*
 * Maps many names to a few theme attribute ids, mixing app and platform attributes. Several names
 * share one id: colorError, errorColor and errorTextColor all point to the same attribute. The
 * values are resolved through the current theme, not loaded as colour resources.
 */
package res;

import com.iudesk.android.photo.editos.R;

/**
 * Theme attribute ids.
 * The fields are not final, as in the other id holders.
 */
public abstract class AttrIds {
    /**
     * This is a style attribute, not a colour, suited to the default style argument of a view
     * constructor.
     */
    public static int DEF_STYLE_ATTR = R.attr.buttonBarButtonStyle;
    public static int ERROR_COLOR = R.attr.colorError;
    public static int HINT_TEXT_COLOR = android.R.attr.textColorHint;
    public static int action_icon_tint = R.attr.colorControlNormal;
    public static int activeColor = R.attr.colorAccent;
    public static int colorAccent = R.attr.colorAccent;
    public static int colorError = R.attr.colorError;
    public static int colorHighlight = R.attr.colorHighlight;
    public static int errorColor = R.attr.colorError;
    public static int errorTextColor = R.attr.colorError;
    public static int highlightColor = R.attr.colorHighlight;
    public static int inactiveColor = R.attr.colorControlNormal;
    public static int infoTextColor = android.R.attr.textColorSecondary;
    public static int overlayTextColor = R.attr.overlayTextColor;
    public static int sizeInfoColor = android.R.attr.textColorSecondary;
    public static int textColor = android.R.attr.textColorPrimary;
    public static int textColorAttr = android.R.attr.textColorPrimary;
    public static int textColorSecondary = android.R.attr.textColorSecondary;
    public static int warning_color = R.attr.colorHighlight;
}
