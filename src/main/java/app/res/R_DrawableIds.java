/*
 * Gives the picker's icons and item background short names; each field holds a plain R.drawable
 * id. Callers read the field rather than R, so the id can be changed at run time.
 */
package app.res;

import com.iudesk.android.photo.editos.R;

/**
 * Drawable resource ids of the media picker.
 * The fields are not final, as in the other id holders.
 */
public abstract class R_DrawableIds {
    public static int ic_add = R.drawable.ic_add;
    public static int ic_delete = R.drawable.ic_delete;
    public static int ic_drag_handle = R.drawable.ic_drag_handle;
    public static int ic_folder = R.drawable.ic_folder;
    public static int ic_photo = R.drawable.ic_photo;
    public static int ic_select_all = R.drawable.ic_select_all;
    public static int item_background = R.drawable.item_background;
}
