/*
 * Exposes the generated id of the main layout through a static field.
 */
package res;

import com.iudesk.android.photo.editos.R;

/**
 * Layout resource ids.
 * The fields are not final, as in the other id holders.
 */
public abstract class LayoutIds {
    public static int main = R.layout.main;
}
