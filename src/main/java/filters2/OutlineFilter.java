/*
 * Draws src unchanged into dst and strokes a rectangle over it at the margin, without begin or
 * finish, so the output keeps the input's size and the method returns null rather than a layout
 * rect. Margin and thickness are taken from dst's short side.
 */
package filters2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import filter.ColorParameter;
import filter.IntParameter;
import lib.image.bitmap.BitmapUtils;

/**
 * A line of one colour drawn on the image, parallel to its edges at the margin.
 */
class OutlineFilter extends FrameFilter {
    private final Paint paint;

    public OutlineFilter(Context context, String name, String title) {
        super(context, name, title);
        // Margin may be 0, which puts the line at the very edge.
        addParameter(new IntParameter("Margin", util.ResourceUtils.getString(context, 118), 0, 100, 10));
        addParameter(new IntParameter("Thickness", util.ResourceUtils.getString(context, 157), 1, 100, 10));
        addParameter(new ColorParameter("Color", util.ResourceUtils.getString(context, 141), Color.WHITE, 3));
        paint = createPaint();
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        int short_ = Math.min(dst.getWidth(), dst.getHeight());
        // Float margin: the setting times a quarter of the short side over 100; a 400x300 dst at
        // 10 gives 7.5 px.
        float m = ((IntParameter) getParameter(0)).getValue() * short_ / 400.0f;
        // Thickness is the setting in thousandths of the short side, at least 1 px; at 10 on
        // 400x300 it is 3.
        float t = Math.max(1, ((IntParameter) getParameter(1)).getValue() * short_ / 1000.0f);
        int color = ((ColorParameter) getParameter(2)).getColor();
        Canvas cv = new Canvas(dst);
        // Clears dst so transparent parts of src are not blended over old content.
        cv.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        BitmapUtils.drawBitmap(cv, src, 0, 0, paint, false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(t);
        paint.setColor(color);
        // A stroke straddles its path, so insetting by t / 2 puts the line's outer edge exactly m
        // from the edge; above, the rect runs from 9 to 391 by 9 to 291.
        cv.drawRect(m + t / 2, m + t / 2, dst.getWidth() - m - t / 2, dst.getHeight() - m - t / 2, paint);
        // Leaves the shared paint as fill and white after the stroke.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        BitmapUtils.releaseCanvas(cv);
        return null;
    }
}
