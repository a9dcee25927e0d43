/*
 * Draws the source into the destination through a color filter built from seven sliders: exposure,
 * brightness, contrast, saturation, temperature, green tint and hue. On each apply the sliders'
 * values go into a ColorFilterParams, and its color filter is set on a shared Paint for the draw.
 * Parameter index i is written to matrix slot i, so the order of the addParameter calls and the
 * setValue indices must stay aligned.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import lib.image.bitmap.BitmapUtils;
import shape.ColorFilterParams;
import util.ResourceUtils;

public class ColorAdjustFilter extends BaseFilter {
    /**
     * Reused across calls and reset at the start of every apply, so values from an earlier run
     * never carry into the next matrix.
     */
    private final ColorFilterParams colorMatrix;
    private final Paint paint;

    public ColorAdjustFilter(Context context, String name, String title) {
        super(context, name, title);
        IntParameter.PlainFormatter plainFormatter = new IntParameter.PlainFormatter();
        IntParameter intParameter = new IntParameter("Exposure", ResourceUtils.getString(context, 481), -127, 127, 0);
        intParameter.setFormatter(plainFormatter);
        addParameter(intParameter);
        IntParameter intParameter2 = new IntParameter("Brightness", ResourceUtils.getString(context, 482), -127, 127, 0);
        intParameter2.setFormatter(plainFormatter);
        addParameter(intParameter2);
        IntParameter intParameter3 = new IntParameter("Contrast", ResourceUtils.getString(context, 483), -127, 127, 0);
        intParameter3.setFormatter(plainFormatter);
        addParameter(intParameter3);
        IntParameter intParameter4 = new IntParameter("Saturation", ResourceUtils.getString(context, 479), 0, 200, 100);
        intParameter4.setFormatter(plainFormatter);
        addParameter(intParameter4);
        // Temperature is built with the four-number IntParameter constructor, unlike the
        // range-plus-default form used for the other six sliders.
        IntParameter intParameter5 = new IntParameter("Temperature", ResourceUtils.getString(context, 480), 3000, 6500, 17000, 6500);
        intParameter5.setFormatter(plainFormatter);
        addParameter(intParameter5);
        IntParameter intParameter6 = new IntParameter("TintGreen", ResourceUtils.getString(context, 484), -100, 100, 0);
        intParameter6.setFormatter(plainFormatter);
        addParameter(intParameter6);
        IntParameter intParameter7 = new IntParameter("Hue", ResourceUtils.getString(context, 478), -180, 180, 0);
        intParameter7.setFormatter(plainFormatter);
        addParameter(intParameter7);
        // createPaint comes from BaseFilter, and this one Paint serves every apply call.
        this.paint = createPaint();
        this.colorMatrix = new ColorFilterParams();
    }

    @Override // filter.BaseFilter
    public void onReset() {
        this.colorMatrix.reset();
    }

    @Override // filter.BaseFilter
    public Rect apply(Bitmap srcBitmap, Bitmap dstBitmap, boolean keepAspect) {
        this.colorMatrix.reset();
        // Slot numbers match parameter indices, from 0 (exposure) through 6 (hue).
        this.colorMatrix.setValue(0, ((IntParameter) getParameter(0)).getValue());
        this.colorMatrix.setValue(1, ((IntParameter) getParameter(1)).getValue());
        this.colorMatrix.setValue(2, ((IntParameter) getParameter(2)).getValue());
        this.colorMatrix.setValue(3, ((IntParameter) getParameter(3)).getValue());
        this.colorMatrix.setValue(4, ((IntParameter) getParameter(4)).getValue());
        this.colorMatrix.setValue(5, ((IntParameter) getParameter(5)).getValue());
        this.colorMatrix.setValue(6, ((IntParameter) getParameter(6)).getValue());
        Canvas canvas = new Canvas(dstBitmap);
        // Clearing first means pixels the source leaves transparent end up transparent, instead of
        // keeping whatever the reused destination held.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        this.paint.setColorFilter(this.colorMatrix.getColorFilter());
        BitmapUtils.drawBitmap(canvas, srcBitmap, 0.0f, 0.0f, this.paint, false);
        // The paint is shared across calls, so its filter is detached after drawing.
        this.paint.setColorFilter(null);
        BitmapUtils.releaseCanvas(canvas);
        return null;
    }

    @Override // filter.BaseFilter
    public int getFlags() {
        return 6151;
    }
}
