/*
 * Draws a white notebook page with a strip of transparent space above it, then a row of punched
 * holes and grey wire rings along the top, through FrameFilter's begin and finish. Ring, hole and
 * spacing sizes all follow from the margin. The paint and oval are reused across calls. Returns
 * the layout rect for cropping.
 */
package filters2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import filter.IntParameter;
import lib.image.bitmap.BitmapUtils;

/**
 * Spring note: the image on a page of a spiral notebook, with the punched holes and the wire rings
 * along the top.
 */
class SpringNoteFilter extends FrameFilter {
    private final Paint paint;
    private final RectF oval = new RectF();

    public SpringNoteFilter(Context context, String name, String title) {
        super(context, name, title);
        addParameter(new IntParameter("Margin", util.ResourceUtils.getString(context, 118), 10, 100, 30));
        paint = createPaint();
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        int m = marginLength(((IntParameter) getParameter(0)).getValue(), src);
        int top = m * 3;
        // Layout is the image plus m at the sides and bottom and three margins on top.
        int lw = src.getWidth() + 2 * m, lh = src.getHeight() + m + top;
        Canvas cv = new Canvas(dst);
        Rect layout = begin(cv, dst, lw, lh);
        // The page starts halfway down the top area, leaving the upper half transparent for the
        // rings to stand out.
        float ring = top / 2.0f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        cv.drawRect(0, ring, lw, lh, paint);
        BitmapUtils.drawBitmap(cv, src, m, top, paint, false);
        float hole = Math.max(ring / 4, 1);
        float gap = hole * 4;
        // Count of holes that fit with spacing gap, at least 1; start centres the row. Example m =
        // 20 and a 400 px wide image: ring 30, hole 7.5, gap 30, lw 440, n = 13 and start = 40.
        int n = Math.max(1, (int) ((lw - gap) / gap));
        float start = (lw - (n - 1) * gap) / 2;
        paint.setStrokeWidth(Math.max(hole / 2, 1));
        // Style and colour switch between hole and ring on every pass, so each drawing sets its
        // own state.
        for (int i = 0; i < n; i++) {
            float x = start + i * gap;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF424242);
            // Hole centre lies two hole radii below the page's top edge.
            cv.drawCircle(x, ring + hole * 2, hole, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFFB0B0B0);
            // The oval is centred vertically on the page's top edge; its top half is the wire arc,
            // which reaches up to the layout's top.
            oval.set(x - hole * 1.2f, 0, x + hole * 1.2f, ring + hole * 4);
            cv.drawArc(oval, 180, 180, false, paint);
            // Stroke on the left side of the ring, from the hole's level up to halfway into the
            // transparent strip.
            cv.drawLine(x - hole * 1.2f, ring + hole * 2, x - hole * 1.2f, ring / 2, paint);
        }
        // Leaves the shared paint as fill and white after the strokes.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        finish(cv, dst, layout);
        BitmapUtils.releaseCanvas(cv);
        return layout;
    }
}
