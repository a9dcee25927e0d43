/*
 * Draws an airmail-style frame through FrameFilter's begin and finish: the layout is the image
 * plus a margin m on every side, painted white, then striped in its outer border, and the image is
 * drawn last at (m, m). Stripe and band sizes all follow from m, so they scale with the image. The
 * paint and path are reused across calls and reset before each use. Returns the layout rect for
 * cropping.
 */
package filters2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;

import filter.IntParameter;
import lib.image.bitmap.BitmapUtils;

/**
 * Airmail envelope: a white border striped diagonally in red and blue around the image, as the
 * edge of an airmail envelope.
 */
class AirmailEnvelopeFilter extends FrameFilter {
    private static final int RED = 0xFFE53935;
    private static final int BLUE = 0xFF1E4FB0;
    private final Paint paint;
    private final Path path = new Path();

    public AirmailEnvelopeFilter(Context context, String name, String title) {
        super(context, name, title);
        addParameter(new IntParameter("Margin", util.ResourceUtils.getString(context, 118), 10, 100, 30));
        paint = createPaint();
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        // Example: a 400x300 image at margin 30 gives m = 30 * 300 / 400 = 22, so the layout is
        // 444x344.
        int m = marginLength(((IntParameter) getParameter(0)).getValue(), src);
        int lw = src.getWidth() + 2 * m, lh = src.getHeight() + 2 * m;
        Canvas cv = new Canvas(dst);
        Rect layout = begin(cv, dst, lw, lh);
        cv.drawColor(Color.WHITE);
        // stripes in the outer two thirds of the border
        float band = m * 2 / 3.0f;
        // The clip is scoped by save and restore so it limits only the stripes, not the image
        // drawn after.
        cv.save();
        path.reset();
        path.addRect(band, band, lw - band, lh - band, Path.Direction.CW);
        // DIFFERENCE keeps only what lies outside the inset rect, a ring of width band along the
        // edge; the inner third of the border stays white.
        cv.clipPath(path, Region.Op.DIFFERENCE);
        // Stripes are at least 2 px wide so tiny margins still show them.
        float stripe = Math.max(band, 2);
        paint.setStyle(Paint.Style.FILL);
        int i = 0;
        // Each stripe is a 45-degree parallelogram from (x, 0) to (x + lh, lh); starting at -lh
        // lets stripes that begin left of the layout still reach its bottom-left corner, and the
        // step of two stripe widths leaves a white gap between them.
        for (float x = -lh; x < lw + lh; x += stripe * 2, i++) {
            path.reset();
            path.moveTo(x, 0);
            path.lineTo(x + stripe, 0);
            path.lineTo(x + stripe + lh, lh);
            path.lineTo(x + lh, lh);
            path.close();
            // Colours alternate per stripe, red on even, blue on odd.
            paint.setColor(i % 2 == 0 ? RED : BLUE);
            cv.drawPath(path, paint);
        }
        cv.restore();
        // Resets the shared paint colour after the stripes before it is used for the image.
        paint.setColor(Color.WHITE);
        BitmapUtils.drawBitmap(cv, src, m, m, paint, false);
        finish(cv, dst, layout);
        BitmapUtils.releaseCanvas(cv);
        return layout;
    }
}
