/*
 * Gathers three generated style ids as static fields: the default size style, the number picker
 * theme and the title text appearance.
 */
package res;

import com.iudesk.android.photo.editos.R;

/**
 * Style ids.
 * The fields are not final, as in the other id holders.
 */
public abstract class StyleIds {
    public static int DEFAULT_STYLE = R.style.AppDefaultSize;
    public static int NUMBER_PICKER_STYLE = R.style.AppNumberPickerTheme;
    public static int TEXT_APPEARANCE_TITLE = R.style.TextAppearance_AppCompat_Title;
}
