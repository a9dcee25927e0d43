/*
 * apply never reads src; it blanks all of dst with one colour, so the cropped result depends
 * entirely on the selection the editor blends it through.
 */
package crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;

/**
 * The filter of the free crop tab ("Crop.Free"): it clears the photo, or fills it with the
 * colour the tab hands over as "color" (an Integer; null keeps it transparent). The editor applies
 * it through the shape or brush selection, inverted, so what lies outside the selection is cut
 * away; with the tab's "FilterFitSize" option the result is trimmed to what is left.
 */
public class FreeCropFilter extends BaseFilter {

    public FreeCropFilter(Context context, String name, String label) {
        super(context, name, label);
    }

    /** Shape (2) and brush (4) selection, no whole-photo mode; no presets (0x40). */
    @Override
    public int getFlags() {
        return 0x40 | 4 | 2;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        Object color = getObject("color");
        // Any value that is not an Integer, a missing one included, erases to 0, which is fully
        // transparent; returning null marks all of dst as the result.
        dst.eraseColor(color instanceof Integer ? (Integer) color : 0);
        return null;
    }
}
