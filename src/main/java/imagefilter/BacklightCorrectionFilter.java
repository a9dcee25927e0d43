/*
 * Backlight correction filter with two integer settings, DarkAmount and BrightAmount. apply builds
 * a matrix that turns each pixel into its inverted luminance and draws the source through it into
 * the destination bitmap. It then blurs that result in place and hands the source and the blurred
 * mask to the native backlight blend along with the two amounts. The paint is shared across calls,
 * and its color filter is cleared after each draw.
 */
package imagefilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;

import lib.image.bitmap.BitmapUtils;
import lib.image.filter.jni.LNativeFilter;

import app.storage.Formats;

import util.ResourceUtils;

class BacklightCorrectionFilter extends BaseFilter {

    private final Paint paint;

    public BacklightCorrectionFilter(Context context, String str, String str2) {
        super(context, str, str2);
        // DarkAmount is bounded 0..150 and starts at 100; its label puts a plus sign before any
        // positive value.
        IntParameter intParameter = new IntParameter("DarkAmount", ResourceUtils.getString(context, 508), 0, 150, 100);
        intParameter.setFormatter(new IntParameter.ValueFormatter() {
            @Override
            public String format(int i) {
                return (i > 0 ? "+" : "") + Formats.formatPercentHundredthsLong(i);
            }
        });
        addParameter(intParameter);
        // BrightAmount is also 0..150 but starts at 150. The formatter gets value minus 150 and
        // apply uses 150 minus value, so at 100 these are -50 and 50.
        IntParameter intParameter2 = new IntParameter("BrightAmount", ResourceUtils.getString(context, 509), 0, 150, 150);
        intParameter2.setFormatter(new IntParameter.ValueFormatter() {
            @Override
            public String format(int i) {
                return Formats.formatPercentHundredthsLong(i - 150);
            }
        });
        addParameter(intParameter2);
        this.paint = createPaint();
    }

    @Override
    public boolean hasAdjustments() {
        // Reports no adjustment only when DarkAmount is 0 and BrightAmount is 150; at the defaults
        // DarkAmount is 100, so this returns true.
        int value = ((IntParameter) getParameter(0)).getValue();
        return value != 0 || 150 - ((IntParameter) getParameter(1)).getValue() != 0;
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap bitmap2, boolean z) {
        int value = ((IntParameter) getParameter(0)).getValue();
        int value2 = 150 - ((IntParameter) getParameter(1)).getValue();
        float[] fArr = {0.2126f, 0.7152f, 0.0722f, 0.0f, 0.0f, 0.2126f, 0.7152f, 0.0722f, 0.0f, 0.0f, 0.2126f, 0.7152f, 0.0722f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f};
        float[] fArr2 = {-1.0f, 0.0f, 0.0f, 0.0f, 255.0f, 0.0f, -1.0f, 0.0f, 0.0f, 255.0f, 0.0f, 0.0f, -1.0f, 0.0f, 255.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f};
        float[] fArr3 = new float[20];
        int i = 0;
        // Concatenate the grayscale and invert color matrices
        for (int i2 = 0; i2 < 4; i2++) {
            for (int i3 = 0; i3 < 5; i3++) {
                int i4 = i2 * 5;
                if (i3 < 4) {
                    fArr3[i] = (fArr[i4] * fArr2[i3]) + (fArr[i4 + 1] * fArr2[i3 + 5]) + (fArr[i4 + 2] * fArr2[i3 + 10]) + (fArr[i4 + 3] * fArr2[i3 + 15]);
                } else {
                    fArr3[i] = (fArr[i4] * fArr2[4]) + (fArr[i4 + 1] * fArr2[9]) + (fArr[i4 + 2] * fArr2[14]) + (fArr[i4 + 3] * fArr2[19]) + fArr[i4 + 4];
                }
                i++;
            }
        }
        Canvas canvas = new Canvas(bitmap2);
        // Clears the destination first so transparent source pixels leave nothing from a previous
        // run.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        this.paint.setColorFilter(new ColorMatrixColorFilter(fArr3));
        BitmapUtils.drawBitmap(canvas, bitmap, 0.0f, 0.0f, this.paint, false);
        this.paint.setColorFilter(null);
        BitmapUtils.releaseCanvas(canvas);
        // Blurs the mask in place, reading and writing bitmap2 with argument 32, before the blend
        // reads it.
        LNativeFilter.applyBlur(bitmap2, bitmap2, 32);
        LNativeFilter.applyBlendBacklight(bitmap, bitmap2, value, value2);
        return null;
    }

    @Override
    public int getFlags() {
        return 6151;
    }
}
