/*
 * Draws a paper print with a white border inside a taller layout through FrameFilter's begin and
 * finish, then strokes a grey paper clip over its top centre. The top area is three margins high,
 * which leaves room for the clip to stand above the print. The paint, path and oval are reused
 * across calls. Returns the layout rect for cropping.
 */
package filters2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import filter.IntParameter;
import lib.image.bitmap.BitmapUtils;

/**
 * Clip: the image as a print with a white border, held by a paper clip at the top.
 */
class ClipFilter extends FrameFilter {
    private final Paint paint;
    private final Path path = new Path();
    private final RectF oval = new RectF();

    public ClipFilter(Context context, String name, String title) {
        super(context, name, title);
        addParameter(new IntParameter("Margin", util.ResourceUtils.getString(context, 118), 10, 100, 20));
        paint = createPaint();
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        int m = marginLength(((IntParameter) getParameter(0)).getValue(), src);
        // Example: m = 20 gives top = 60, so the layout is the image plus 40 in width and 80 in
        // height.
        int top = m * 3;
        int lw = src.getWidth() + 2 * m, lh = src.getHeight() + m + top;
        Canvas cv = new Canvas(dst);
        Rect layout = begin(cv, dst, lw, lh);
        // the print, a little below the top so the clip stands out
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // The print starts one margin above the image, leaving two margins of transparent space
        // above it where only the clip shows.
        cv.drawRect(0, top - m, lw, lh, paint);
        BitmapUtils.drawBitmap(cv, src, m, top, paint, false);
        // the clip: two nested round loops of wire
        float cw = Math.max(m * 1.6f, 6), ch = top + m * 1.5f;
        // Left edge of the clip, so that it is centred horizontally.
        float cx = lw / 2.0f - cw / 2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(cw / 8, 1.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF9E9E9E);
        // One open path traces the wire: the top arc of the outer loop, down its right side, the
        // bottom arc of a narrower oval, back up its left side, the top arc of the inner loop, and
        // down again.
        path.reset();
        oval.set(cx, 0, cx + cw, cw);
        path.arcTo(oval, 180, 180);
        path.lineTo(cx + cw, ch - cw / 2);
        oval.set(cx + cw * 0.2f, ch - cw * 0.8f, cx + cw, ch);
        path.arcTo(oval, 0, 180);
        path.lineTo(cx + cw * 0.2f, cw * 0.5f);
        oval.set(cx + cw * 0.2f, cw * 0.2f, cx + cw * 0.8f, cw * 0.8f);
        path.arcTo(oval, 180, 180);
        path.lineTo(cx + cw * 0.8f, ch - cw);
        cv.drawPath(path, paint);
        // Leaves the shared paint as fill and white after the stroke.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        finish(cv, dst, layout);
        BitmapUtils.releaseCanvas(cv);
        return layout;
    }
}
