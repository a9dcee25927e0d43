/*
 * Holds static flags for the running API level, all computed once when the class loads. The blur
 * flag comes from a small live drawing test, and the two stroke-cap helpers read the API flag to
 * choose a cap.
 */
package shape;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import lib.image.bitmap.BitmapUtils;
import log.Log2;

public abstract class PaintCompat {
    public static final boolean isApi27To29 = Build.VERSION.SDK_INT >= 27 && Build.VERSION.SDK_INT <= 29;
    public static final boolean isApi30OrLater = Build.VERSION.SDK_INT >= 30;
    /**
     * The probe runs during class initialisation, so on API 33 the first use of any member of this
     * class draws two small bitmaps.
     */
    public static final boolean hasBlurBug = detectBlurBug();

    // Blurs a single dot on API 33 and checks whether the neighbouring pixel stays nearly transparent.
    private static boolean detectBlurBug() {
        if (Build.VERSION.SDK_INT != 33) {
            return false;
        }
        // This starts as true, so on API 33 a probe that throws still reports the blur bug.
        boolean base = true;
        Paint paint = null;
        Bitmap bitmap = null;
        Bitmap blurred = null;
        try {
            paint = new Paint();
            paint.setAntiAlias(false);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            bitmap = BitmapUtils.createBitmap(5, 5, Bitmap.Config.ALPHA_8);
            Canvas canvas = new Canvas(bitmap);
            // Draws a single opaque pixel at (2, 2) in an alpha-only 5x5 bitmap.
            canvas.drawRect(2, 2, 3, 3, paint);
            BitmapUtils.releaseCanvas(canvas);
            blurred = BitmapUtils.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
            Canvas blurCanvas = new Canvas(blurred);
            paint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL));
            BitmapUtils.drawBitmap(blurCanvas, bitmap, 0, 0, paint, false);
            paint.setMaskFilter(null);
            BitmapUtils.releaseCanvas(blurCanvas);
            // The top 8 bits of the pixel are its alpha. An alpha below 10 at (2, 3), just below
            // the dot, means the radius-1 blur hardly spread.
            base = blurred.getPixel(2, 3) >>> 24 < 10;
        } catch (Exception e) {
            Log2.logError(e);
        } finally {
            BitmapUtils.recycle(bitmap);
            BitmapUtils.recycle(blurred);
        }
        Log2.log(PaintCompat.class, "hasBug244121207=" + base);
        return base;
    }

    public static void applyButtCapWorkaround(Paint paint) {
        // On API levels outside 27 to 29 the paint is left unchanged.
        if (isApi27To29) {
            paint.setStrokeCap(Paint.Cap.BUTT);
        }
    }

    public static void setStrokeCapSafe(Paint paint, boolean cap) {
        // BUTT is used only when cap is true and the API is 27 to 29. Every other case, including
        // cap true on other levels, gets ROUND.
        paint.setStrokeCap(isApi27To29 && cap ? Paint.Cap.BUTT : Paint.Cap.ROUND);
    }
}
