/*
 * Picks a reference colour, either from a 5x5 patch around the touched point or from a sampled
 * mean of the whole image. It then searches for the temperature and tint that turn that colour
 * grey, blends them toward 6500 and 0 by the amount, and applies the result with the native white
 * balance filter. The touched point persists in touchPoint between calls until onReset.
 */
package imagefilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

/**
 * White balance: the touched pixel is taken as neutral grey and the light temperature and tint
 * that make it grey are corrected over the whole image. Without a touched point the mean colour
 * of the image is taken (grey world). The amount scales the correction.
 */
class WhiteBalanceFilter extends BaseFilter {
    /**
     * The last touched pixel, x then y; -1 means none.
     */
    private final int[] touchPoint = {-1, -1};

    public WhiteBalanceFilter(Context context, String name, String title) {
        super(context, name, title);
        IntParameter amount = new IntParameter("Amount", ResourceUtils.getString(context, 158), 0, 100, 100);
        amount.setScale(100);
        addParameter(amount);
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
        return ResourceUtils.getString(getContext(), 599);
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        int[] p = getTouchPoint();
        // A null touch point keeps the previously stored one, so later applies without a new touch
        // still use it.
        if (p != null) {
            touchPoint[0] = p[0];
            touchPoint[1] = p[1];
        }
        int reference;
        int x = touchPoint[0], y = touchPoint[1];
        // Thumbnails always use the whole-image mean, as does a point outside the source bitmap.
        if (!thumbnail && x >= 0 && y >= 0 && x < src.getWidth() && y < src.getHeight()) {
            reference = meanAround(src, x, y, 2);
        } else {
            // A radius equal to the larger side, measured from the centre, covers the whole
            // bitmap; meanAround then samples it sparsely.
            reference = meanAround(src, src.getWidth() / 2, src.getHeight() / 2, Math.max(src.getWidth(), src.getHeight()));
        }
        int amount = ((IntParameter) getParameter(0)).getValue();
        int[] wb = estimate(reference);
        // For example, an estimate of 4500 K and tint 30 at amount 50 gives 6500 + (-2000) * 50 /
        // 100 = 5500 and tint 15; amount 0 always gives 6500 and 0.
        int temperature = 6500 + (wb[0] - 6500) * amount / 100;
        int tint = wb[1] * amount / 100;
        LNativeFilter.applyWhiteBalance(src, dst, temperature, tint, false);
        return null;
    }

    /** The mean colour of the pixels within radius of x,y (every few pixels on large areas). */
    private static int meanAround(Bitmap bitmap, int x, int y, int radius) {
        int x0 = Math.max(0, x - radius), x1 = Math.min(bitmap.getWidth() - 1, x + radius);
        int y0 = Math.max(0, y - radius), y1 = Math.min(bitmap.getHeight() - 1, y + radius);
        // The step keeps about 65 samples along the longer side: a 4000x3000 image gives step 3999
        // / 64 = 62, so 65 columns and 49 rows, while a 5x5 patch gives step 1. Clipping to the
        // bitmap keeps n above zero for any point inside it.
        int step = Math.max(1, Math.max(x1 - x0, y1 - y0) / 64);
        long r = 0, g = 0, b = 0, n = 0;
        for (int j = y0; j <= y1; j += step) {
            for (int i = x0; i <= x1; i += step) {
                int c = bitmap.getPixel(i, j);
                r += Color.red(c);
                g += Color.green(c);
                b += Color.blue(c);
                n++;
            }
        }
        return Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
    }

    /**
     * The temperature (Kelvin) and tint whose correction makes the colour grey: the temperature
     * evens red and blue, the tint then evens green with them.
     */
    private static int[] estimate(int color) {
        Bitmap in = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Bitmap out = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        in.setPixel(0, 0, color | 0xFF000000);
        // Brute-force search on 1x1 bitmaps: 261 temperatures 50 K apart, then 101 even tints at
        // the best temperature. The strict comparison keeps the first of several equal errors.
        int best = 6500;
        float bestErr = Float.MAX_VALUE;
        for (int k = 2000; k <= 15000; k += 50) {
            LNativeFilter.applyWhiteBalance(in, out, k, 0, false);
            int c = out.getPixel(0, 0);
            float err = Math.abs(Color.red(c) - Color.blue(c));
            if (err < bestErr) {
                bestErr = err;
                best = k;
            }
        }
        int bestTint = 0;
        bestErr = Float.MAX_VALUE;
        for (int t = -100; t <= 100; t += 2) {
            LNativeFilter.applyWhiteBalance(in, out, best, t, false);
            int c = out.getPixel(0, 0);
            float err = Math.abs(Color.green(c) - (Color.red(c) + Color.blue(c)) / 2.0f);
            if (err < bestErr) {
                bestErr = err;
                bestTint = t;
            }
        }
        in.recycle();
        out.recycle();
        return new int[]{best, bestTint};
    }
}
