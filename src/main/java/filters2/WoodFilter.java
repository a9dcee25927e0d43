/*
 * Draws a wooden frame m wide around the source. Each of four trapezoid boards is filled in its
 * own base colour, then clipped and streaked with wavy grain lines; afterwards a dark rectangle
 * marks the inner edge and the image is drawn in the middle. begin and finish from FrameFilter set
 * up and close the layout, and one Paint and one Path are reused for every shape.
 */
package filters2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import java.util.Random;

import filter.IntParameter;
import lib.image.bitmap.BitmapUtils;

/**
 * Wooden frame: four mitred boards of brown wood with grain lines along each board and a dark
 * inner edge.
 */
class WoodFilter extends FrameFilter {
    private final Paint paint;
    private final Path path = new Path();

    public WoodFilter(Context context, String name, String title) {
        super(context, name, title);
        addParameter(new IntParameter("Margin", util.ResourceUtils.getString(context, 118), 10, 100, 30));
        paint = createPaint();
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        int m = marginLength(((IntParameter) getParameter(0)).getValue(), src);
        int lw = src.getWidth() + 2 * m, lh = src.getHeight() + 2 * m;
        Canvas cv = new Canvas(dst);
        Rect layout = begin(cv, dst, lw, lh);
        // A fixed seed, so every call draws the same grain for the same image size.
        Random rnd = new Random(1234);
        // top, right, bottom, left boards as mitred trapezoids
        float[][] boards = {
                {0, 0, lw, 0, lw - m, m, m, m},
                {lw, 0, lw, lh, lw - m, lh - m, lw - m, m},
                {lw, lh, 0, lh, m, lh - m, lw - m, lh - m},
                {0, lh, 0, 0, m, m, m, lh - m}};
        int[] base = {0xFF8D5A2B, 0xFF7B4A22, 0xFF6E4120, 0xFF83522A};
        paint.setStyle(Paint.Style.FILL);
        for (int b = 0; b < 4; b++) {
            float[] q = boards[b];
            path.reset();
            path.moveTo(q[0], q[1]);
            path.lineTo(q[2], q[3]);
            path.lineTo(q[4], q[5]);
            path.lineTo(q[6], q[7]);
            path.close();
            cv.save();
            // Clipping to the board keeps the grain lines, which run the full length of the frame,
            // inside the mitred shape; the restore at the end of the loop undoes it.
            cv.clipPath(path);
            paint.setColor(base[b]);
            cv.drawPath(path, paint);
            // grain: thin lines along the board, a little wavy
            boolean horizontal = b % 2 == 0;
            // m = 30 gives 15 lines, each placed randomly within its own band m / lines deep.
            int lines = Math.max(4, m / 2);
            paint.setStrokeWidth(Math.max(m / 30.0f, 1));
            paint.setStyle(Paint.Style.STROKE);
            for (int i = 0; i < lines; i++) {
                float off = (i + rnd.nextFloat()) * m / lines;
                paint.setColor((rnd.nextBoolean() ? 0x40000000 : 0x30FFFFFF));
                path.reset();
                float len = horizontal ? lw : lh;
                // The amplitude lies between m / 20 and m / 10, and the wave period follows the
                // margin as well.
                float amp = m / 20.0f * (1 + rnd.nextFloat());
                float phase = rnd.nextFloat() * 6;
                // Steps of len / 40, at least one pixel, so about 41 points per line.
                for (float s = 0; s <= len; s += Math.max(len / 40, 1)) {
                    float d = off + amp * (float) Math.sin(phase + s / (m * 2.0f));
                    float x, y;
                    // d is measured in from the outer edge, so the bottom and right boards count
                    // back from lh and lw.
                    if (b == 0) { x = s; y = d; }
                    else if (b == 2) { x = s; y = lh - d; }
                    else if (b == 1) { x = lw - d; y = s; }
                    else { x = d; y = s; }
                    if (s == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                cv.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            cv.restore();
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(m / 10.0f, 1));
        paint.setColor(0xFF3E2412);
        // The stroke is centred on the image border; the image drawn next covers its inner half
        // where the image is opaque.
        cv.drawRect(m, m, lw - m, lh - m, paint);
        paint.setStyle(Paint.Style.FILL);
        BitmapUtils.drawBitmap(cv, src, m, m, paint, false);
        finish(cv, dst, layout);
        BitmapUtils.releaseCanvas(cv);
        return layout;
    }
}
