/*
 * Provides the magic-eraser effect. The editor hands in a touch point, which the filter copies
 * into its own field because getTouchPoint forgets it after one read. Each apply then copies src
 * to dst and lets the native cutout clear the region around that point with the chosen tolerance.
 */
package effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

/**
 * Cut-out (magic eraser): the area of similar colour around the touched point becomes
 * transparent. Until a point is touched the image stays as it is; thumbnails use the top left
 * corner (usually background).
 */
class CutoutFilter extends BaseFilter {
    /**
     * The last point used, or {-1, -1} when there is none; it survives repeated renders until
     * onReset.
     */
    private final int[] touchPoint = {-1, -1};

    public CutoutFilter(Context context, String name, String title) {
        super(context, name, title);
        // Tolerance runs 0..255 with a default of 32 and is shown as a plain number.
        IntParameter tolerance = new IntParameter("Tolerance", ResourceUtils.getString(context, 160), 0, 255, 32);
        tolerance.setFormatter(new IntParameter.PlainFormatter());
        addParameter(tolerance);
    }

    @Override
    protected void onReset() {
        touchPoint[0] = -1;
        touchPoint[1] = -1;
    }

    @Override
    public boolean usesTouchPoint() {
        return true;
    }

    @Override
    public String getMessage() {
        return ResourceUtils.getString(getContext(), 608);
    }

    @Override
    public int getFlags() {
        return 1;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        int[] p = getTouchPoint();
        if (p != null) {
            touchPoint[0] = p[0];
            touchPoint[1] = p[1];
        }
        // Thumbnails always start at (0,0); otherwise an unset point, or one outside the image,
        // leaves dst a plain copy of src.
        int x = thumbnail ? 0 : touchPoint[0], y = thumbnail ? 0 : touchPoint[1];
        if (x < 0 || y < 0 || x >= src.getWidth() || y >= src.getHeight()) {
            LNativeFilter.copyPixels(src, dst);
            return null;
        }
        int tolerance = ((IntParameter) getParameter(0)).getValue();
        // the photo is kept whole, then the selection is removed from the mask: the selection goes
        LNativeFilter.copyPixels(src, dst);
        LNativeFilter.applyCutout(src, dst, 2, x, y, tolerance);
        return null;
    }
}
