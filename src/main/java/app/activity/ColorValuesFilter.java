/*
 * Applies a saved color preset by loading seven adjustment values into a ColorFilterParams and
 * redrawing the source bitmap into the destination bitmap through a paint that carries the
 * resulting color filter.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import app.database.AppDatabase;
import lib.image.bitmap.BitmapUtils;
import shape.ColorFilterParams;

public class ColorValuesFilter extends PresetFilterActivity {
    private final ColorFilterParams colorAdjuster;
    private final Paint paint;

    public ColorValuesFilter(Context context, String filterName, String filterId) {
        super(context, filterName, filterId);
        Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setDither(false);
        paint2.setFilterBitmap(true);
        // SRC mode replaces the destination pixels, alpha included, instead of blending them with
        // whatever bitmap2 already holds.
        paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        this.paint = paint2;
        this.colorAdjuster = new ColorFilterParams();
    }

    @Override
    protected String getPresetKind() {
        return "Color.Values";
    }

    @Override
    protected void applyPreset(Bitmap bitmap, Bitmap bitmap2, AppDatabase.PresetRecord presetRecord) {
        // Reset comes first so that a null record draws with default values and nothing from an
        // earlier preset carries over.
        this.colorAdjuster.reset();
        if (presetRecord != null) {
            // Missing keys fall back to the defaults given here: saturation 100, temperature 6500
            // and all the others 0.
            this.colorAdjuster.setValue(0, presetRecord.getInt("exposure", 0));
            this.colorAdjuster.setValue(1, presetRecord.getInt("brightness", 0));
            this.colorAdjuster.setValue(2, presetRecord.getInt("contrast", 0));
            this.colorAdjuster.setValue(3, presetRecord.getInt("saturation", 100));
            this.colorAdjuster.setValue(4, presetRecord.getInt("temperature", 6500));
            this.colorAdjuster.setValue(5, presetRecord.getInt("tintGreen", 0));
            this.colorAdjuster.setValue(6, presetRecord.getInt("hue", 0));
        }
        // bitmap is the source and bitmap2 is the target. The shared paint receives a fresh color
        // filter on each call.
        Canvas canvas = new Canvas(bitmap2);
        this.paint.setColorFilter(this.colorAdjuster.getColorFilter());
        BitmapUtils.drawBitmap(canvas, bitmap, 0.0f, 0.0f, this.paint, false);
        BitmapUtils.releaseCanvas(canvas);
    }
}
