/*
 * Maps names to drawable resource ids: icons for the drawing modes (brush, eraser, lasso, none),
 * undo, redo, confirm and cancel, plus list-item, selection and backup-limit images. As mutable
 * statics, they are read anew at each use.
 */
package res;

import com.iudesk.android.photo.editos.R;

/**
 * Drawable resource ids of the drawing panel and the layer backups.
 * The fields are not final, as in the other id holders.
 */
public abstract class Drawables {
    public static int backupLimit = R.drawable.backup_limit;
    public static int colorLevelIcon = R.drawable.color_level_icon;
    public static int deleteItem = R.drawable.delete_item;
    public static int ic_blend = R.drawable.ic_blend;
    public static int ic_brush_settings = R.drawable.ic_brush_settings;
    public static int ic_cancel = R.drawable.ic_cancel;
    public static int ic_check = R.drawable.ic_check;
    public static int ic_edit = R.drawable.ic_edit;
    public static int ic_guide = R.drawable.ic_guide;
    public static int ic_mode_brush = R.drawable.ic_mode_brush;
    public static int ic_mode_eraser = R.drawable.ic_mode_eraser;
    public static int ic_mode_lasso = R.drawable.ic_mode_lasso;
    public static int ic_mode_none = R.drawable.ic_mode_none;
    public static int ic_object = R.drawable.ic_object;
    public static int ic_options = R.drawable.ic_options;
    public static int ic_redo = R.drawable.ic_redo;
    public static int ic_transform = R.drawable.ic_transform;
    public static int ic_undo = R.drawable.ic_undo;
    public static int listItemBackground = R.drawable.list_item_background;
    public static int selectMode = R.drawable.select_mode;
}
