/*
 * Holds two dimension ids that DimenIds also has under the same names, pointing at the same
 * resources.
 */
package res;

import com.iudesk.android.photo.editos.R;

/**
 * Dimension resource ids.
 * The fields are not final, as in the other id holders.
 */
public abstract class Dimens {
    public static int listItemMinHeight = R.dimen.list_item_min_height;
    public static int pointRadius = R.dimen.point_radius;
}
