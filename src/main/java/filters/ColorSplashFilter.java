/*
 * Keeps the colour around one hue, taken from a chosen pixel, and greys the rest through a native
 * call. The pixel comes from the last touch point, which touchPoint remembers between renders
 * until reset. The Tolerance slider widens the range of kept hues.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

/**
 * Colour splash: the hue of the touched pixel keeps its colour, every other colour turns grey.
 * Until a point is touched (and in thumbnails) the centre of the image is used.
 */
class ColorSplashFilter extends BaseFilter {
    /**
     * Holds x and y in source pixels; -1 marks that no point has been chosen, so the centre is
     * used.
     */
    private final int[] touchPoint = {-1, -1};

    public ColorSplashFilter(Context context, String name, String title) {
        super(context, name, title);
        IntParameter tolerance = new IntParameter("Tolerance", ResourceUtils.getString(context, 160), 0, 180, 30);
        tolerance.setFormatter(new IntParameter.PlainFormatter());
        addParameter(tolerance);
    }

    @Override
    protected void onReset() {
        // Clearing the point makes the next render fall back to the image centre.
        touchPoint[0] = -1;
        touchPoint[1] = -1;
    }

    @Override
    public boolean usesTouchPoint() {
        return true;
    }

    @Override
    public String getMessage() {
        return ResourceUtils.getString(getContext(), 597);
    }

    @Override
    public int getFlags() {
        return 1;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        int[] p = getTouchPoint();
        // When no new point is reported, the remembered one is reused.
        if (p != null) {
            touchPoint[0] = p[0];
            touchPoint[1] = p[1];
        }
        int x = touchPoint[0], y = touchPoint[1];
        // Points outside the bitmap, such as a point from a larger image, also fall back to the
        // centre; e.g. on a 400x300 source that is pixel (200, 150).
        if (thumbnail || x < 0 || y < 0 || x >= src.getWidth() || y >= src.getHeight()) {
            x = src.getWidth() / 2;
            y = src.getHeight() / 2;
        }
        // The slider's 0..180 becomes 0..1800 for the native call, e.g. the default 30 becomes
        // 300.
        int tolerance = ((IntParameter) getParameter(0)).getValue() * 10;
        // hue -1 keeps the hue of the kept colours; alpha 255 turns the others fully grey
        LNativeFilter.applyColorSplashHue(src, dst, src.getPixel(x, y), tolerance, -1, 255, false);
        return null;
    }
}
