/*
 * Names six popup animation styles by drop direction and anchor side. As non-final statics they
 * are not compile-time constants, so any code may reassign them.
 */
package res;

import com.iudesk.android.photo.editos.R;

/**
 * Animation style ids for popup windows.
 * The fields are not final, as in the other id holders.
 */
public abstract class AnimStyleIds {
    public static int dropDownCenter = R.style.AppAnimDropDownCenter;
    public static int dropDownLeft = R.style.AppAnimDropDownLeft;
    public static int dropDownRight = R.style.AppAnimDropDownRight;
    public static int dropUpCenter = R.style.AppAnimDropUpCenter;
    public static int dropUpLeft = R.style.AppAnimDropUpLeft;
    public static int dropUpRight = R.style.AppAnimDropUpRight;
}
