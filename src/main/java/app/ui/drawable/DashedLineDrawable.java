/*
 * Draws one horizontal dashed line across the vertical center of its bounds, with an intrinsic
 * size of 80 by 20 dp. The dash pattern is a path effect built once from the pattern string. draw
 * rebuilds the path from the current bounds each time.
 */
package app.ui.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import shape.DashEffectHolder;
import util.ResourceUtils;

public class DashedLineDrawable extends SizedDrawable {
    private final Paint paint;
    private final Path path;
    private final int strokeInset;

    public DashedLineDrawable(Context context, String pattern) {
        path = new Path();
        width = ResourceUtils.dpToPx(context, 80);
        height = ResourceUtils.dpToPx(context, 20);
        // Used as both the stroke width and the end inset. Round caps reach half the stroke width
        // past each end, so a full-width inset keeps them inside the bounds: at 8 px on bounds 0
        // to 200, the line runs from 8 to 192.
        strokeInset = ResourceUtils.dpToPx(context, 4);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth((float) strokeInset);
        paint.setPathEffect(DashEffectHolder.createPathEffect(strokeInset, pattern, 10));
        this.paint = paint;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.width() > 0 && bounds.height() > 0) {
            // Alpha and color filter are copied from the drawable on every draw, so changes to
            // either apply at the next draw.
            paint.setAlpha(getAlpha());
            paint.setColorFilter(getColorFilter());
            path.reset();
            path.moveTo((float) (bounds.left + strokeInset), (float) bounds.centerY());
            path.lineTo((float) (bounds.right - strokeInset), (float) bounds.centerY());
            canvas.drawPath(path, paint);
        }
    }
}
