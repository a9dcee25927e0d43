/*
 * Runs the native hue color splash keyed on the source pixel at a remembered touch point, using
 * the chosen hue and tolerance, each scaled by ten. Without a valid point, or if the native call
 * throws, it copies the source pixels into the destination natively. A new point from
 * getTouchPoint replaces the stored one, and a true flag moves it to the image center. onReset's
 * (-1,-1) fails the bounds check and forces the copy path.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.HueParameter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import log.Log2;
import util.ResourceUtils;

class TouchColorSplashHueFilter extends BaseFilter {
    /**
     * Holds (0,0) after allocation until onReset marks it unset with -1.
     */
    private final int[] touchPoint;

    public TouchColorSplashHueFilter(Context context, String name, String title) {
        super(context, name, title);
        this.touchPoint = new int[2];
        addParameter(new HueParameter("Hue", ResourceUtils.getString(context, 478), 180));
        IntParameter colorParameter = new IntParameter("Tolerance", ResourceUtils.getString(context, 160), 0, 180, 50);
        colorParameter.setFormatter(new IntParameter.PlainFormatter());
        addParameter(colorParameter);
    }

    @Override // filter.BaseFilter
    public void onReset() {
        this.touchPoint[0] = -1;
        this.touchPoint[1] = -1;
    }

    @Override // filter.BaseFilter
    public boolean usesTouchPoint() {
        return true;
    }

    @Override // filter.BaseFilter
    public Rect apply(Bitmap srcBitmap, Bitmap dstBitmap, boolean keepAspect) {
        int hue = ((HueParameter) getParameter(0)).getHue() * 10;
        // Tolerance 0 to 180 becomes 0 to 1800, and hue is multiplied the same way, as in the
        // non-touch hue filter.
        int value = ((IntParameter) getParameter(1)).getValue() * 10;
        int[] touchPoint = getTouchPoint();
        if (touchPoint != null) {
            this.touchPoint[0] = touchPoint[0];
            this.touchPoint[1] = touchPoint[1];
        }
        if (keepAspect) {
            this.touchPoint[0] = srcBitmap.getWidth() / 2;
            this.touchPoint[1] = srcBitmap.getHeight() / 2;
        }
        // Checked against the srcBitmap size because Bitmap.getPixel throws for coordinates
        // outside the bitmap.
        if (this.touchPoint[0] >= 0 && this.touchPoint[0] < srcBitmap.getWidth() && this.touchPoint[1] >= 0 && this.touchPoint[1] < srcBitmap.getHeight()) {
            try {
                LNativeFilter.applyColorSplashHue(srcBitmap, dstBitmap, srcBitmap.getPixel(this.touchPoint[0], this.touchPoint[1]), value, hue, 0, false);
                return null;
            } catch (Exception e) {
                Log2.logException(e);
            }
        }
        // A failed copy is only logged, and every path returns null.
        try {
            LNativeFilter.copyPixels(srcBitmap, dstBitmap);
        } catch (Exception e2) {
            Log2.logException(e2);
        }
        return null;
    }

    @Override // filter.BaseFilter
    public int getFlags() {
        return 1;
    }

    @Override // filter.BaseFilter
    public String getMessage() {
        return ResourceUtils.getString(getContext(), 598);
    }
}
