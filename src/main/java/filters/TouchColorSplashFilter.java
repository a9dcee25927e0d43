/*
 * Runs the native RGB color splash keyed on the source pixel at a remembered touch point, with the
 * chosen color and tolerance. If there is no valid point, or the native call throws, it copies the
 * source into the destination instead. The point persists between calls in an int array. onReset
 * sets it to (-1,-1), which fails the bounds check and forces the copy path until a new point
 * arrives.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.ColorParameter;
import filter.IntParameter;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.jni.LNativeFilter;
import log.Log2;
import util.ResourceUtils;

class TouchColorSplashFilter extends BaseFilter {
    private final Paint paint;
    /**
     * Holds (0,0) after allocation until onReset marks it unset with -1.
     */
    private final int[] touchPoint;

    public TouchColorSplashFilter(Context context, String name, String title) {
        super(context, name, title);
        this.touchPoint = new int[2];
        addParameter(new ColorParameter("Color", ResourceUtils.getString(context, 141), -1, 3));
        IntParameter colorParameter = new IntParameter("Tolerance", ResourceUtils.getString(context, 160), 0, 255, 50);
        colorParameter.setFormatter(new IntParameter.PlainFormatter());
        addParameter(colorParameter);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        // SRC mode makes the fallback draw replace destination pixels, alpha included, instead of
        // blending over them.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        this.paint = paint;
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
        int color = ((ColorParameter) getParameter(0)).getColor();
        int value = ((IntParameter) getParameter(1)).getValue();
        int[] touchPoint = getTouchPoint();
        if (touchPoint != null) {
            this.touchPoint[0] = touchPoint[0];
            this.touchPoint[1] = touchPoint[1];
        }
        // When the flag is true, the point moves to the image center, overriding any touch.
        if (keepAspect) {
            this.touchPoint[0] = srcBitmap.getWidth() / 2;
            this.touchPoint[1] = srcBitmap.getHeight() / 2;
        }
        // Checked against the srcBitmap size because Bitmap.getPixel throws for coordinates
        // outside the bitmap.
        if (this.touchPoint[0] >= 0 && this.touchPoint[0] < srcBitmap.getWidth() && this.touchPoint[1] >= 0 && this.touchPoint[1] < srcBitmap.getHeight()) {
            try {
                LNativeFilter.applyColorSplashRgb(srcBitmap, dstBitmap, srcBitmap.getPixel(this.touchPoint[0], this.touchPoint[1]), value, color);
                return null;
            } catch (Exception e) {
                Log2.logException(e);
            }
        }
        Canvas canvas = new Canvas(dstBitmap);
        BitmapUtils.drawBitmap(canvas, srcBitmap, 0.0f, 0.0f, this.paint, false);
        BitmapUtils.releaseCanvas(canvas);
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
