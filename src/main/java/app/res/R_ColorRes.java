/*
 * Gives the picker's handle colours short names; each field holds a plain R.color id, read like a
 * constant.
 */
package app.res;

import com.iudesk.android.photo.editos.R;

/**
 * Color resource ids of the media picker.
 * The fields are not final, as in the other id holders.
 */
public abstract class R_ColorRes {
    public static int handle_background = R.color.handle_background;
    public static int handle_icon = R.color.handle_icon;
}
