/*
 * Color temperature and green tint filter. apply loads the two parameter values into a
 * ColorFilterParams object and draws the source into the cleared destination through the color
 * filter it produces. The same ColorFilterParams and Paint are reused across calls.
 */
package imagefilter;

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

class ColorTemperatureFilter extends BaseFilter {

    private final Paint paint;
    private final ColorFilterParams colorEngine;

    public ColorTemperatureFilter(Context context, String str, String str2) {
        super(context, str, str2);
        // Temperature takes 3000 and 17000 as its outer bounds, with 6500 passed twice; its label
        // is the raw value plus K, so 6500 shows as 6500K.
        IntParameter intParameter = new IntParameter("Temperature", ResourceUtils.getString(context, 480), 3000, 6500, 17000, 6500);
        intParameter.setFormatter(new IntParameter.ValueFormatter() {
            @Override
            public String format(int i) {
                return i + "K";
            }
        });
        addParameter(intParameter);
        IntParameter intParameter2 = new IntParameter("TintGreen", ResourceUtils.getString(context, 484), -100, 100, 0);
        intParameter2.setFormatter(new IntParameter.PlainFormatter());
        addParameter(intParameter2);
        this.paint = createPaint();
        this.colorEngine = new ColorFilterParams();
    }

    @Override
    public void onReset() {
        this.colorEngine.reset();
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap bitmap2, boolean z) {
        // Resets the engine first so this draw starts from the reset state, with only slots 4 and
        // 5 set from the two parameters.
        this.colorEngine.reset();
        this.colorEngine.setValue(4, ((IntParameter) getParameter(0)).getValue());
        this.colorEngine.setValue(5, ((IntParameter) getParameter(1)).getValue());
        Canvas canvas = new Canvas(bitmap2);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        this.paint.setColorFilter(this.colorEngine.getColorFilter());
        BitmapUtils.drawBitmap(canvas, bitmap, 0.0f, 0.0f, this.paint, false);
        // Clears the color filter so later draws with the shared paint are unfiltered.
        this.paint.setColorFilter(null);
        BitmapUtils.releaseCanvas(canvas);
        return null;
    }

    @Override
    public int getFlags() {
        return 6145;
    }
}
