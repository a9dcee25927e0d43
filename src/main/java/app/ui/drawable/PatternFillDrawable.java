/*
 * Fills its area with a repeating 8 by 8 pattern from PatternHelper, colored from the style's tint
 * list and enlarged according to screen density, then lets TintedDrawable draw its own content on
 * top. The foreground is the list's enabled-and-checked color and the background is its enabled
 * color, both read once in the constructor.
 */
package app.ui.drawable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

import util.ResourceUtils;

public class PatternFillDrawable extends TintedDrawable {
    private final Paint paint;
    private final float scale;
    private final RectF bounds;
    private final int style;
    private final int foregroundColor;
    private final int backgroundColor;

    public PatternFillDrawable(Context context, int base, PorterDuffXfermode mode) {
        super(15, 0, -1);
        this.style = base;
        ColorStateList colors = PatternHelper.getTintColors(context, base);
        this.foregroundColor = PatternHelper.getCheckedColor(colors);
        this.backgroundColor = PatternHelper.getEnabledColor(colors);
        this.bounds = new RectF();
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(mode);
        // Density is floored at 0.75 and divided by 1.5. Density 3 gives scale 2 and an intrinsic
        // 16 px square; density 1 gives 0.667 and (int)(5.33+0.5) = 5 px.
        this.scale = Math.max(ResourceUtils.getDensity(context), 0.75f) / 1.5f;
        this.width = (int) ((8.0f * this.scale) + 0.5f);
        this.height = (int) ((8.0f * this.scale) + 0.5f);
        this.paint = paint;
    }

    public static PatternFillDrawable create(Context context, int base) {
        return createWithXfermode(context, base, null);
    }

    public static PatternFillDrawable createWithXfermode(Context context, int base, PorterDuffXfermode mode) {
        return new PatternFillDrawable(context, base, mode);
    }

    @Override
    protected void drawContent(Canvas canvas, int left, int top, int right, int bottom) {
        Shader shader = PatternHelper.getPatternShader(this.style, this.foregroundColor, this.backgroundColor);
        if (shader != null) {
            canvas.save();
            // The shader's tiles follow the canvas matrix, so the pattern starts at the area's
            // top-left, and each pattern pixel covers scale device pixels.
            canvas.translate((float) left, (float) top);
            float drawScale = this.scale;
            canvas.scale(drawScale, drawScale);
            this.paint.setShader(shader);
            RectF rect = this.bounds;
            // the rect is in scaled units so it still covers the full area
            float rectScale = this.scale;
            // A 100 px wide area at scale 2 gives a 50-unit rect, which is drawn 100 px wide.
            rect.set(0.0f, 0.0f, ((float) (right - left)) / rectScale, ((float) (bottom - top)) / rectScale);
            canvas.drawRect(this.bounds, this.paint);
            this.paint.setShader(null);
            canvas.restore();
        }
        super.drawContent(canvas, left, top, right, bottom);
    }
}
