/*
 * Exposes the generated id of the app icon drawable through a static field.
 */
package res;

import com.iudesk.android.photo.editos.R;

/**
 * Image resource ids.
 * The fields are not final, as in the other id holders.
 */
public abstract class ImageIds {
    public static int appIcon = R.drawable.app_icon;
}
