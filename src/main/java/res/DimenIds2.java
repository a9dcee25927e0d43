/*
 * Despite the class name, these are style ids: four text appearances from the AppCompat library
 * and two app themes, a default and a large one, all mutable statics.
 */
package res;

import com.iudesk.android.photo.editos.R;

/**
 * Style ids: text appearances and themes.
 * The fields are not final, as in the other id holders.
 */
public abstract class DimenIds2 {
    public static int action_mode_subtitle = R.style.TextAppearance_AppCompat_Widget_ActionMode_Subtitle;
    public static int action_mode_title = R.style.TextAppearance_AppCompat_Widget_ActionMode_Title;
    public static int defaultTheme = R.style.AppBrowserTheme;
    public static int largeTheme = R.style.AppBrowserThemeLarge;
    public static int title_extra_text = R.style.TextAppearance_AppCompat_Widget_ActionBar_Subtitle;
    public static int title_text = R.style.TextAppearance_AppCompat_Widget_ActionBar_Title;
}
